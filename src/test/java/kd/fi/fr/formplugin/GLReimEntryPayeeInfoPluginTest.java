/*
 * Drives the multi-payee rows of the pay bill form F through the host harness and asserts how each
 * paymentplan row's payee reference, type, id, name, account and bank respond to loading, picking,
 * typing and button clicks. setUp builds the shared fixtures through RecBillData, then stores a
 * receiving account O-1 for org2 and a supplier with accounts S-1 and S-2. open gives a new form
 * with two empty rows and row 1 current, and openStored reloads a saved bill with both rows
 * filled. The static helpers turn a row value into a plain key, test for emptiness, fetch the last
 * shown form and wrap one selected list row.
 */
package kd.fi.fr.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.host.Host;
import kd.bos.host.Metadata;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fr.TestData;

class GLReimEntryPayeeInfoPluginTest {
    static final String F = "fr_glreim_paybill";
    /**
     * Filled by setUp before each test; in ep3, S-1 is the account the form fills by default for
     * the supplier.
     */
    DynamicObject bank, org2, sup;

    @BeforeEach
    void setUp() {
        // RecBillData.setUp has to run first, because bank and org2 are read from it on the next
        // lines.
        RecBillData.setUp();
        bank = RecBillData.bank;
        org2 = RecBillData.org2;
        // Stores org2's account O-1 in bank and CNY, with isdefaultrec true and isvirtual false;
        // internalRowPayeeFollowsInternalAccSource expects O-1 to be filled in for a row payee
        // that is internal to org2.
        Store.save("bd_accountbanks", "bankaccountnumber", "O-1", "company", org2, "bank", bank,
                "currency", TestData.cny, "isdefaultrec", true, "isvirtual", false);
        sup = RecBillData.partner("bd_supplier", "供应商甲", null, "S-1", true, "S-2", false);
    }

    /** A new multi-payee bill with two empty paymentplan rows, row 1 current. */
    static FormView open() {
        FormView v = Host.openNew(F);
        Host.setValue(v, "ismultipayee", true);
        Host.setValue(v, "payer", TestData.company.getPkValue());
        v.getModel().createNewEntryRow("paymentplan");
        v.getModel().createNewEntryRow("paymentplan");
        // Row 1 is made current so that ep3 and ep5 can check that work on row 1 leaves row 0
        // untouched.
        Host.clickRow(v, "paymentplan", 1);
        return v;
    }

    /** A stored multi-payee bill: row 0 pays org2, row 1 the supplier's second account under the name it had when saved. */
    FormView openStored(String supplierName) {
        DynamicObject bill = Metadata.newObject(F);
        bill.set("billno", "P001");
        bill.set("creator", TestData.user);
        bill.set("accountingorg", TestData.company);
        bill.set("currencyfield", TestData.cny);
        bill.set("ismultipayee", true);
        // Each entry is {payee type, payee object, stored name, stored account}, and the
        // supplier's stored name can differ from its current one, which lets ep1 check that the
        // saved name is kept on load.
        Object[][] rows = {{"bos_org", org2, "子公司", "O-1"}, {"bd_supplier", sup, supplierName, "S-2"}};
        for (Object[] r : rows) {
            DynamicObject row = bill.getDynamicObjectCollection("paymentplan").addNew();
            row.set("mutilpayeetype", r[0]);
            // The payee id is stored as the text of the primary key, which is why the tests
            // compare it with String.valueOf.
            row.set("mutilpayeeid", String.valueOf(((DynamicObject) r[1]).getPkValue()));
            row.set("mutilpayee", r[2]);
            row.set("mutilpayeeaccount", r[3]);
        }
        // Saves the bill and reopens it by key, so the rows the tests see come from loading rather
        // than from the in-memory object.
        return Host.openBill(F, Store.save(bill).getPkValue());
    }

    /**
     * Unwraps a base-data reference to its primary key so that assertions compare plain keys; any
     * other value is returned unchanged.
     */
    static Object val(FormView v, String key, int row) {
        Object o = v.getModel().getValue(key, row);
        return o instanceof DynamicObject ? ((DynamicObject) o).getPkValue() : o;
    }

    /**
     * Treats null and an empty string alike, so the check does not depend on which of the two a
     * cleared field holds.
     */
    static void assertEmpty(FormView v, String key, int row) {
        Object o = val(v, key, row);
        assertTrue(o == null || "".equals(o), key + "=" + o);
    }

    /**
     * The tests treat the last entry of getShownForms as the form opened by the latest click.
     */
    static FormShowParameter last(FormView v) {
        return v.getShownForms().get(v.getShownForms().size() - 1);
    }

    /**
     * Builds a one-row selection made of a bill key and an entry key, passed to Host.closeShown as
     * the picker's return value.
     */
    static ListSelectedRowCollection rows(Object pk, Object entryPk) {
        ListSelectedRowCollection c = new ListSelectedRowCollection();
        c.add(new ListSelectedRow(pk, entryPk));
        return c;
    }

    @Test
    void ep1_openRestoresEachRowsPayee() {
        // The type-specific reference (mutilpayee_org on row 0, mutilpayee_supplier on row 1) is
        // expected to be rebuilt from mutilpayeetype and mutilpayeeid, while the name and account
        // keep their stored text.
        FormView v = openStored("供应商甲（旧名）");
        assertEquals(org2.getPkValue(), val(v, "mutilpayee_org", 0));
        assertEquals(sup.getPkValue(), val(v, "mutilpayee_supplier", 1));
        assertEquals("bd_supplier", val(v, "mutilpayeetype", 1));
        assertEquals(String.valueOf(sup.getPkValue()), val(v, "mutilpayeeid", 1));
        assertEquals("供应商甲（旧名）", val(v, "mutilpayee", 1));
        assertEquals("O-1", val(v, "mutilpayeeaccount", 0));
        assertEquals("S-2", val(v, "mutilpayeeaccount", 1));
    }

    @Test
    void ep2_rowPayeeButtonOpensTypedPicker() {
        // Two er_payeer records with different creators; the F7 filter on mutilpayee_user should
        // admit only the one created by the current user.
        DynamicObject other = Store.save("bos_user", "number", "U02", "name", "李四");
        DynamicObject mine = Store.save("er_payeer", "creator", TestData.user, "payer", TestData.user);
        Store.save("er_payeer", "creator", other, "payer", other);
        FormView v = open();
        Host.setValue(v, "mutilpayeetype", "bd_customer", 1);
        Host.click(v, "mutilpayee", 1);
        assertEquals("bd_customer", ((ListShowParameter) last(v)).getBillFormId());
        Host.setValue(v, "mutilpayeetype", "er_payeer", 1);
        Host.click(v, "mutilpayee", 1);
        // Runs the custom filters of the last F7 event against er_payeer and expects exactly one
        // id back, that of mine.
        List<QFilter> filters = ((BasedataEdit) v.getControl("mutilpayee_user")).getLastF7Event().getCustomQFilters();
        assertEquals(List.of(mine.getPkValue()), QueryServiceHelper.query("er_payeer", "id", filters.toArray(new QFilter[0]))
                .stream().map(r -> r.get("id")).toList());
    }

    @Test
    void ep3_choosingRowPayeeSetsTypeNameAndDefaultAccount() {
        FormView v = open();
        // Picking an org and then a supplier on the same row: the second pick must clear the org
        // reference, set type, name and id, and fill S-1 with its bank, while row 0's account
        // stays empty.
        Host.setValue(v, "mutilpayee_org", org2.getPkValue(), 1);
        Host.setValue(v, "mutilpayee_supplier", sup.getPkValue(), 1);
        assertEquals("bd_supplier", val(v, "mutilpayeetype", 1));
        assertEquals("供应商甲", val(v, "mutilpayee", 1));
        assertEquals(String.valueOf(sup.getPkValue()), val(v, "mutilpayeeid", 1));
        assertEmpty(v, "mutilpayee_org", 1);
        assertEquals("S-1", val(v, "mutilpayeeaccount", 1));
        assertEquals(bank.getPkValue(), val(v, "mutilpayeebank", 1));
        assertEmpty(v, "mutilpayeeaccount", 0);
    }

    @Test
    void ep4_typingRowNameTypeAndAccount() {
        FormView v = open();
        Host.setValue(v, "mutilpayee_org", org2.getPkValue(), 1);
        // Choosing org2 fills a bank reference; typing a different account, O-9, then clears it.
        assertNotNull(val(v, "mutilpayeeaccbank", 1));
        Host.setValue(v, "mutilpayeeaccount", "O-9", 1);
        assertEmpty(v, "mutilpayeeaccbank", 1);
        // Changing the type drops the stored payee id.
        Host.setValue(v, "mutilpayeetype", "bd_customer", 1);
        assertEmpty(v, "mutilpayeeid", 1);
        // A free-typed name switches the type to other and clears the typed org reference;
        // clearing the name afterwards clears the account and bank as well.
        Host.setValue(v, "mutilpayee", "某某", 1);
        assertEquals("other", val(v, "mutilpayeetype", 1));
        assertEmpty(v, "mutilpayee_org", 1);
        Host.setValue(v, "mutilpayee", "", 1);
        assertEmpty(v, "mutilpayeeaccount", 1);
        assertEmpty(v, "mutilpayeebank", 1);
    }

    @Test
    void ep5_rowAccountButtonListsAndFillsChoice() {
        FormView v = open();
        Host.setValue(v, "mutilpayee_supplier", sup.getPkValue(), 1);
        // The account button on a supplier row opens the supplier list.
        Host.click(v, "mutilpayeeaccount", 1);
        assertEquals("bd_supplier", ((ListShowParameter) last(v)).getBillFormId());
        // Row 0 is made current before the picker closes, yet S-2, the entry that bankRow(sup, 1)
        // names, lands on row 1, so the result has to reach the row that opened the picker.
        Host.clickRow(v, "paymentplan", 0);
        Host.closeShown(v, rows(sup.getPkValue(), RecBillData.bankRow(sup, 1)));
        assertEquals("S-2", val(v, "mutilpayeeaccount", 1));
        assertEmpty(v, "mutilpayeeaccount", 0);
    }

    @Test
    void internalRowPayeeFollowsInternalAccSource() {
        DynamicObject cus = RecBillData.partner("bd_customer", "内部客户", org2, "K-1", true, "K-2", false);
        // Sets internalaccsource to 1 for the company; under it, the internal customer's row takes
        // org2's O-1 and the account button lists bd_accountbanks.
        DynamicObject param = Store.save("bos_appparam", "app", "0efa1992000000ac", "org", TestData.company.getPkValue(),
                "key", "internalaccsource", "value", "1");
        FormView v = open();
        Host.setValue(v, "mutilpayee_customer", cus.getPkValue(), 1);
        assertEquals("O-1", val(v, "mutilpayeeaccount", 1));
        Host.click(v, "mutilpayeeaccount", 1);
        assertEquals("bd_accountbanks", ((ListShowParameter) last(v)).getBillFormId());
        // With the parameter at 3 and the account cleared, the button opens
        // fr_accountselfselection, and its result map of id and entity puts K-2 on row 1 even
        // though row 0 is current.
        param.set("value", "3");
        Store.save(param);
        Host.setValue(v, "mutilpayeeaccount", "", 1);
        Host.click(v, "mutilpayeeaccount", 1);
        assertEquals("fr_accountselfselection", last(v).getFormId());
        Host.clickRow(v, "paymentplan", 0);
        Host.closeShown(v, Map.of("id", RecBillData.bankRow(cus, 1), "entity", "bd_customer"));
        assertEquals("K-2", val(v, "mutilpayeeaccount", 1));
    }
}
