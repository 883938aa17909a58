/*
 * Fixtures shared by the receipt bill tests, built on top of TestData. setUp adds a bank and a
 * second org. The builders then store bank accounts, suppliers or customers with bank rows, the
 * internalaccsource app parameter, and unsaved receipt bills with entry rows. A test builds a bill
 * in memory with bill and row, stores and opens it with open, and reads it back through get, amt
 * and last. set turns Integer values into BigDecimal, so tests can write amounts as plain ints.
 */
package kd.fi.fr.formplugin;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Metadata;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.fi.fr.TestData;

/** Records and helpers of the receipt bill tests. */
final class RecBillData {
    static final String F = "fr_glreim_recbill";
    /**
     * bank and org2 are static and replaced by every setUp call; acct and partner read bank, so
     * setUp has to run first.
     */
    static DynamicObject bank;
    static DynamicObject org2;

    private RecBillData() {
    }

    static void setUp() {
        TestData.setUp();
        bank = Store.save("bd_bebank", "number", "B01", "name", "工行");
        org2 = Store.save("bos_org", "number", "C02", "name", "分公司", "functions", "10,08");
    }

    static DynamicObject acct(DynamicObject org, String no, boolean def, boolean virtual) {
        return Store.save("bd_accountbanks", "bankaccountnumber", no, "company", org, "bank", bank,
                "currency", TestData.cny, "isdefaultrec", def, "isvirtual", virtual);
    }

    /** A supplier or customer with CNY bank rows given as number, isdefault pairs. */
    static DynamicObject partner(String entity, String name, DynamicObject internalOrg, Object... banks) {
        DynamicObject p = Metadata.newObject(entity);
        p.set("name", name);
        p.set("internal_company", internalOrg);
        // The internal-company flag is true exactly when an internal org is given; passing null
        // gives an external partner.
        p.set("chkisinternalcompany", internalOrg != null);
        // Bank rows arrive as account number and isdefault pairs. For example, "622", true, "623",
        // false gives two rows, the first one default. An odd count fails at banks[i + 1].
        for (int i = 0; i < banks.length; i += 2) {
            DynamicObject r = p.getDynamicObjectCollection("entry_bank").addNew();
            r.set("bankaccount", banks[i]);
            r.set("isdefault_bank", banks[i + 1]);
            r.set("bank", bank);
            r.set("currency", TestData.cny);
        }
        return Store.save(p);
    }

    static long bankRow(DynamicObject partner, int i) {
        // Index i follows the order in which the pairs were given to partner.
        return partner.getDynamicObjectCollection("entry_bank").get(i).getLong("id");
    }

    /** The receipter's (the company's) internalaccsource parameter. */
    static DynamicObject param(String value) {
        return Store.save("bos_appparam", "app", "0efa1992000000ac", "org", TestData.company, "key",
                "internalaccsource", "value", value);
    }

    /** An unsaved receipt bill of the company in CNY at rate 1. */
    static DynamicObject bill(String status, Object... kv) {
        DynamicObject b = Metadata.newObject(F);
        // The base fields are set before kv, so any key passed in kv, such as "company", org2,
        // overrides the default. Store.newId makes each billno distinct.
        Object[] base = {"billno", "SK" + Store.newId(), "billstatus", status, "creator", TestData.user, "dept",
            TestData.dept, "userdept", TestData.dept, "company", TestData.company, "accountingorg", TestData.company,
            "receipter", TestData.company, "currencyfield", TestData.cny, "localcurrency", TestData.cny, "exratetable",
            TestData.rateTable, "exchangerate", BigDecimal.ONE, "exratedate", TestData.date(2026, 12, 1)};
        set(b, base);
        set(b, kv);
        return b;
    }

    static DynamicObject row(DynamicObject bill, String entry, Object... kv) {
        DynamicObject r = bill.getDynamicObjectCollection(entry).addNew();
        set(r, kv);
        return r;
    }

    static void set(DynamicObject o, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) {
            // Only Integer is converted; for example 5 becomes BigDecimal 5, while Long, String
            // and BigDecimal values are set unchanged.
            o.set((String) kv[i], kv[i + 1] instanceof Integer ? new BigDecimal((Integer) kv[i + 1]) : kv[i + 1]);
        }
    }

    static FormView open(DynamicObject bill) {
        // The bill is stored first so that it has a primary key for openBill.
        Store.save(bill);
        return Host.openBill(F, bill.getPkValue());
    }

    static Object get(FormView v, String key) {
        Object o = v.getModel().getValue(key);
        // Reference fields are reduced to their primary key, so tests compare ids rather than
        // whole objects.
        return o instanceof DynamicObject ? ((DynamicObject) o).getPkValue() : o;
    }

    static Object get(FormView v, String key, int row) {
        Object o = v.getModel().getValue(key, row);
        return o instanceof DynamicObject ? ((DynamicObject) o).getPkValue() : o;
    }

    static void amt(String expected, Object actual) {
        // compareTo ignores scale, so "10" matches 10.00. actual must be a BigDecimal, or the cast
        // throws.
        org.junit.jupiter.api.Assertions.assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual),
                expected + " <> " + actual);
    }

    static String last(FormView v, String kind) {
        java.util.List<String> n = v.getNotifications(kind);
        // Returns the most recent notification of that kind, or null when there is none.
        return n.isEmpty() ? null : n.get(n.size() - 1);
    }
}
