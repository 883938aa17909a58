/*
 * Seeds the store afresh with shared test records and makes the saved user current. setUp clears
 * the store, saves the records in dependency order and keeps each in a public static field for
 * tests to read; those fields stay null until setUp has run. The account book ties the company to
 * CNY, the rate table and the December period, whose bounds come from date.
 */
package kd.fi.fr;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;

/**
 * The records most jobs need, saved afresh: currencies, a company (accounting and bankroll org) with a
 * department, the current user, the company's main account book with its rate table and current
 * period, and a USD to CNY rate.
 */
public final class TestData {
    public static DynamicObject cny;
    public static DynamicObject usd;
    public static DynamicObject company;
    public static DynamicObject dept;
    public static DynamicObject user;
    public static DynamicObject rateTable;
    public static DynamicObject period;

    private TestData() {
    }

    public static void setUp() {
        // The store is cleared before anything is saved, and every field is then reassigned from
        // the new saves.
        Store.clear();
        cny = Store.save("bd_currency", "number", "CNY", "name", "人民币", "sign", "¥", "amtprecision", 2);
        usd = Store.save("bd_currency", "number", "USD", "name", "美元", "sign", "$", "amtprecision", 2);
        company = Store.save("bos_org", "number", "C01", "name", "总公司", "iscompany", true, "functions", "10,08");
        dept = Store.save("bos_org", "number", "D01", "name", "财务部", "parent", company);
        user = Store.save("bos_user", "number", "U01", "name", "张三", "phone", "13800001234",
                "picturefield", "/img/u01.png", "mainorg", dept, "mainjob", "会计");
        rateTable = Store.save("bd_exratetable", "number", "ERT01", "name", "基准汇率表");
        period = Store.save("bd_period", "number", "202612", "begindate", date(2026, 12, 1), "enddate", date(2026, 12, 31));
        DynamicObject bookType = Store.save("bd_accountbookstype", "number", "01", "name", "主账簿");
        Store.save("gl_accountbook", "org", company, "booktype", bookType, "ismainbook", true, "basecurrency", cny,
                "exratetable", rateTable, "curperiod", period);
        Store.save("bd_exrate_tree", "exctable", rateTable, "orgcur", usd, "cur", cny, "excval", new BigDecimal("7.1"),
                "indirectexrate", BigDecimal.ZERO);
        // Runs last, once the user and company have been saved and carry ids.
        Host.setUser(user.getLong("id"), company.getLong("id"));
    }

    public static Date date(int year, int month, int day) {
        // Calendar months count from 0, so month - 1 turns 12 into December; clear() zeroes the
        // time fields, so date(2026, 12, 1) is midnight.
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day);
        return c.getTime();
    }
}
