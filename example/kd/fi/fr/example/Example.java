/*
 * The README's example: does the host's part on the platform stand-in. It saves the few records a
 * tally apply bill needs, sets the current user, opens a new bill, enters one row in US dollars as a
 * user would, and prints what the plug-in computed.
 */
package kd.fi.fr.example;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

/**
 * Builds a tally apply bill from start to end in one process. The records saved through Store form
 * the base data that the bill reads, and Host.setUser picks the user and the company. The bill is
 * then driven through Host calls, and its computed fields are printed. All saves and the user come
 * before the bill is opened.
 */
public class Example {

    public static void main(String[] args) {
        DynamicObject cny = Store.save("bd_currency", "number", "CNY", "name", "人民币", "sign", "¥", "amtprecision", 2);
        DynamicObject usd = Store.save("bd_currency", "number", "USD", "name", "美元", "sign", "$", "amtprecision", 2);
        DynamicObject company = Store.save("bos_org", "number", "C01", "name", "总公司", "iscompany", true, "functions", "10,08");
        DynamicObject dept = Store.save("bos_org", "number", "D01", "name", "财务部", "parent", company);
        DynamicObject user = Store.save("bos_user", "number", "U01", "name", "张三", "phone", "13800001234", "mainorg", dept,
                "mainjob", "会计");
        DynamicObject rateTable = Store.save("bd_exratetable", "number", "ERT01", "name", "基准汇率表");
        // The period runs from the epoch to the present moment, so today's date falls inside it.
        DynamicObject period = Store.save("bd_period", "number", "P01", "begindate", new Date(0L), "enddate", new Date());
        // The company's main book uses CNY as its base currency and points to the rate table and
        // the period above.
        Store.save("gl_accountbook", "org", company, "booktype", Store.save("bd_accountbookstype", "number", "01"),
                "ismainbook", true, "basecurrency", cny, "exratetable", rateTable, "curperiod", period);
        // This is the USD-to-CNY rate on that book's rate table: 100 USD at 7.1 is 710 CNY.
        Store.save("bd_exrate_tree", "exctable", rateTable, "orgcur", usd, "cur", cny, "excval", new BigDecimal("7.1"));
        Host.setUser(user.getLong("id"), company.getLong("id"));

        FormView bill = Host.openNew("ssc_tallyapplybill");
        Host.clickItem(bill, "addloancheck");
        // The last argument is the row index, and 0 is the first entry row.
        Host.setValue(bill, "entrycurrency", usd, 0);
        Host.setValue(bill, "tallyamount", new BigDecimal("100"), 0);

        // tallycompany holds an org record, so it is cast to read its name.
        System.out.println("accounting org:      " + ((DynamicObject) bill.getModel().getValue("tallycompany")).getString("name"));
        System.out.println("exchange rate:       " + bill.getModel().getValue("exchangerate", 0));
        System.out.println("standard amount:     " + bill.getModel().getValue("standardtallyamount", 0));
        System.out.println("total (local):       " + bill.getModel().getValue("tallyamounttotal"));
        System.out.println("amount label:        " + bill.getLabelText("lbamountval"));
        System.out.println("notifications:       " + bill.getNotifications());
    }
}
