/*
 * Tests how the pay bill fills its payee: the typed base-data fields payee_supplier,
 * payee_customer, payee_org and payee_user, the free-text name, payeetype, payeeid, and the
 * account and bank fields derived from them. Fixtures come from RecBillData. An internalaccsource
 * application parameter saved for the fixture company changes which list the account button opens
 * and which account internal partners get by default. Tests drive the form with Host setValue,
 * click and closeShown, then read the last shown form or field keys through val. A registered
 * IBankInfoF7Service can replace the account list.
 */
package kd.fi.fr.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fr.TestData;
import kd.sdk.fi.fr.extpoint.IBankInfoF7Service;

class GLReimBillPayeeInfoPluginTest {
    static final String F = "fr_glreim_paybill";
    DynamicObject bank, org2;

    @BeforeEach
    void setUp() {
        RecBillData.setUp();
        bank = RecBillData.bank;
        org2 = RecBillData.org2;
    }

    /**
     * Saves the internalaccsource parameter for the fixture company under a fixed app id. Tests
     * use values 1, 2 and 3 and change the value by editing the returned record and saving it
     * again.
     */
    static DynamicObject source(String value) {
        return Store.save("bos_appparam", "app", "0efa1992000000ac", "org", TestData.company.getPkValue(),
                "key", "internalaccsource", "value", value);
    }

    static FormView open() {
        FormView v = Host.openNew(F);
        // Sets the payer to the fixture company, the same org the internalaccsource parameter is
        // saved for.
        Host.setValue(v, "payer", TestData.company.getPkValue());
        return v;
    }

    static Object val(FormView v, String key) {
        Object o = v.getModel().getValue(key);
        // Reduces base-data references to primary keys, so one assertEquals works for both
        // references and plain values.
        return o instanceof DynamicObject ? ((DynamicObject) o).getPkValue() : o;
    }

    static void assertEmpty(FormView v, String key) {
        Object o = val(v, key);
        // A cleared text field can read as an empty string rather than null, so both count as
        // empty.
        assertTrue(o == null || "".equals(o), key + "=" + o);
    }

    static FormShowParameter last(FormView v) {
        return v.getShownForms().get(v.getShownForms().size() - 1);
    }

    /**
     * Builds a one-row selection as a list picker returns it: the picked record key plus the
     * chosen bank row key for partner picks, or null for a plain record.
     */
    static ListSelectedRowCollection rows(Object pk, Object entryPk) {
        ListSelectedRowCollection c = new ListSelectedRowCollection();
        c.add(new ListSelectedRow(pk, entryPk));
        return c;
    }

    static List<Object> ids(String entity, List<QFilter> filters) {
        List<Object> ids = new ArrayList<>();
        // Runs the filters that an F7 event collected against the store, so the test checks which
        // records they let through.
        QueryServiceHelper.query(entity, "id", filters.toArray(new QFilter[0])).forEach(r -> ids.add(r.get("id")));
        return ids;
    }

    @Test
    void bp1_openOrCopyRestoresTypedPayee() {
        // The supplier has accounts S-1, flagged true, and S-2. bp3 shows the flagged one becomes
        // the default, yet here the stored S-2 must survive both open and copy.
        DynamicObject sup = RecBillData.partner("bd_supplier", "供应商甲", null, "S-1", true, "S-2", false);
        DynamicObject bill = Store.save(F, "billno", "P001", "creator", TestData.user, "accountingorg", TestData.company, "currencyfield", TestData.cny,
                "payeetype", "bd_supplier", "payeeid", String.valueOf(sup.getPkValue()), "payee", "供应商甲", "payeeaccount", "S-2");
        FormView v = Host.openBill(F, bill.getPkValue());
        assertEquals(sup.getPkValue(), val(v, "payee_supplier"));
        assertEquals("S-2", val(v, "payeeaccount"));
        assertTrue(v.isEnabled("payeeaccount"));
        FormView copy = Host.openCopy(F, bill.getPkValue());
        assertEquals(sup.getPkValue(), val(copy, "payee_supplier"));
        assertEquals("S-2", val(copy, "payeeaccount"));
        // A new bill has no payee, so the account field starts disabled.
        assertFalse(Host.openNew(F).isEnabled("payeeaccount"));
    }

    @Test
    void bp2_payeeButtonOpensTypedPicker() {
        DynamicObject other = Store.save("bos_user", "number", "U02", "name", "李四");
        // Only mine has the current user as creator and payer with CNY. The USD payee and the
        // other user's payee must be filtered out of the picker.
        DynamicObject mine = Store.save("er_payeer", "creator", TestData.user, "payer", TestData.user, "currency", TestData.cny);
        Store.save("er_payeer", "creator", TestData.user, "payer", TestData.user, "currency", TestData.usd);
        Store.save("er_payeer", "creator", other, "payer", other, "currency", TestData.cny);
        FormView v = Host.openNew(F);
        Host.setValue(v, "payeetype", "bd_supplier");
        Host.click(v, "payee");
        assertEquals("bd_supplier", ((ListShowParameter) last(v)).getBillFormId());
        Host.setValue(v, "payeetype", "er_payeer");
        Host.click(v, "payee");
        BasedataEdit user = v.getControl("payee_user");
        assertEquals(List.of(mine.getPkValue()), ids("er_payeer", user.getLastF7Event().getCustomQFilters()));
    }

    @Test
    void bp3_choosingPayeeSetsTypeNameAndDefaultAccount() {
        DynamicObject sup = RecBillData.partner("bd_supplier", "供应商甲", null, "S-1", true, "S-2", false);
        DynamicObject cus = RecBillData.partner("bd_customer", "客户乙", null, "K-1", true);
        FormView v = Host.openNew(F);
        // Choosing a supplier after a customer switches payeetype, copies name and id, and clears
        // the customer field. It also fills the flagged account S-1 and the fixture bank.
        Host.setValue(v, "payee_customer", cus.getPkValue());
        Host.setValue(v, "payee_supplier", sup.getPkValue());
        assertEquals("bd_supplier", val(v, "payeetype"));
        assertEquals("供应商甲", val(v, "payee"));
        assertEquals(String.valueOf(sup.getPkValue()), val(v, "payeeid"));
        assertEmpty(v, "payee_customer");
        assertEquals("S-1", val(v, "payeeaccount"));
        assertEquals(bank.getPkValue(), val(v, "payeebank"));
    }

    @Test
    void bp4_typingNameTypeAndAccount() {
        DynamicObject acc = RecBillData.acct(org2, "O-1", true, false);
        FormView v = Host.openNew(F);
        // For an internal org payee, the default account comes from bd_accountbanks and is linked
        // in payeeaccbank; typing another number clears that link.
        Host.setValue(v, "payee_org", org2.getPkValue());
        assertEquals(acc.getPkValue(), val(v, "payeeaccbank"));
        Host.setValue(v, "payeeaccount", "O-9");
        assertEmpty(v, "payeeaccbank");
        // Changing the type by hand drops payeeid. Typing a name sets the type to other and clears
        // the typed field. Clearing the name also clears account and bank.
        Host.setValue(v, "payeetype", "bd_customer");
        assertEmpty(v, "payeeid");
        Host.setValue(v, "payee", "某某");
        assertEquals("other", val(v, "payeetype"));
        assertEmpty(v, "payee_org");
        Host.setValue(v, "payee", "");
        assertEmpty(v, "payeeaccount");
        assertEmpty(v, "payeebank");
    }

    @Test
    void bp5_accountButtonListsAndFillsChoice() {
        DynamicObject sup = RecBillData.partner("bd_supplier", "供应商甲", null, "S-1", true, "S-2", false);
        FormView v = Host.openNew(F);
        Host.setValue(v, "payee_supplier", sup.getPkValue());
        Host.click(v, "payeeaccount");
        assertEquals("bd_supplier", ((ListShowParameter) last(v)).getBillFormId());
        // Closing the supplier list with the bank row for index 1 fills S-2, the supplier's second
        // account.
        Host.closeShown(v, rows(sup.getPkValue(), RecBillData.bankRow(sup, 1)));
        assertEquals("S-2", val(v, "payeeaccount"));
    }

    @Test
    void internalPayeeDefaultFollowsInternalAccSource() {
        DynamicObject acc = RecBillData.acct(org2, "O-1", true, false);
        DynamicObject sup = RecBillData.partner("bd_supplier", "内部供应商", org2, "S-1", true);
        DynamicObject cus = RecBillData.partner("bd_customer", "内部客户", org2, "K-1", true);
        // Without the parameter, an internal supplier still gets its own flagged account S-1.
        FormView v = open();
        Host.setValue(v, "payee_supplier", sup.getPkValue());
        assertEquals("S-1", val(v, "payeeaccount"));
        // Value 1 gives an internal customer its org's bd_accountbanks account and the
        // payeeaccbank link instead.
        DynamicObject param = source("1");
        v = open();
        Host.setValue(v, "payee_customer", cus.getPkValue());
        assertEquals("O-1", val(v, "payeeaccount"));
        assertEquals(acc.getPkValue(), val(v, "payeeaccbank"));
        // Value 3 defaults no account at all.
        param.set("value", "3");
        Store.save(param);
        v = open();
        Host.setValue(v, "payee_supplier", sup.getPkValue());
        assertEmpty(v, "payeeaccount");
    }

    @Test
    void internalPayeeAccountPickerFollowsInternalAccSource() {
        DynamicObject acc = RecBillData.acct(org2, "O-1", true, false);
        DynamicObject acc2 = RecBillData.acct(org2, "O-2", true, false);
        DynamicObject sup = RecBillData.partner("bd_supplier", "内部供应商", org2, "S-1", true, "S-2", false);
        DynamicObject param = source("1");
        FormView v = open();
        Host.setValue(v, "payee_supplier", sup.getPkValue());
        Host.click(v, "payeeaccount");
        // Value 1 makes the account button list bd_accountbanks; picking acc2 with no entry key
        // fills O-2.
        assertEquals("bd_accountbanks", ((ListShowParameter) last(v)).getBillFormId());
        Host.closeShown(v, rows(acc2.getPkValue(), null));
        assertEquals("O-2", val(v, "payeeaccount"));
        param.set("value", "2");
        Store.save(param);
        // Value 2 on the same open view switches back to the supplier list, so the parameter is
        // read on each click rather than once at open.
        Host.click(v, "payeeaccount");
        assertEquals("bd_supplier", ((ListShowParameter) last(v)).getBillFormId());
        Host.closeShown(v, rows(sup.getPkValue(), RecBillData.bankRow(sup, 1)));
        assertEquals("S-2", val(v, "payeeaccount"));
        param.set("value", "3");
        Store.save(param);
        Host.click(v, "payeeaccount");
        // Value 3 opens a self-selection form whose close data is a map of record id and entity
        // name, not a row selection.
        assertEquals("fr_accountselfselection", last(v).getFormId());
        Host.closeShown(v, Map.of("id", acc.getPkValue(), "entity", "bd_accountbanks"));
        assertEquals("O-1", val(v, "payeeaccount"));
        assertEquals(acc.getPkValue(), val(v, "payeeaccbank"));
    }

    @Test
    void issue8_internalAccountPickDoesNotLeakIntoLaterExternalPick() {
        DynamicObject acc = RecBillData.acct(org2, "O-1", true, false);
        DynamicObject sup = RecBillData.partner("bd_supplier", "内部供应商", org2, "S-1", true);
        DynamicObject cus = RecBillData.partner("bd_customer", "客户乙", null, "K-1", true, "K-2", false);
        source("1");
        FormView v = open();
        Host.setValue(v, "payee_supplier", sup.getPkValue());
        Host.click(v, "payeeaccount");
        // The first pick stores an internal bd_accountbanks account. After switching to an
        // external customer, picking its bank row 1 must give K-2 and nothing left over from that
        // earlier pick.
        Host.closeShown(v, rows(acc.getPkValue(), null));
        Host.setValue(v, "payee_customer", cus.getPkValue());
        Host.click(v, "payeeaccount");
        Host.closeShown(v, rows(cus.getPkValue(), RecBillData.bankRow(cus, 1)));
        assertEquals("K-2", val(v, "payeeaccount"));
    }

    @Test
    void bankF7ExtensionReplacesAccountList() {
        DynamicObject sup = RecBillData.partner("bd_supplier", "供应商甲", null, "S-1", true);
        String[] seen = new String[1];
        // The service receives the extF7Param cache value and the default list parameter, and its
        // returned parameter is shown instead. seen records both to prove what was passed.
        PluginProxy.register("FI_FR_ADDF7_FILTER", (IBankInfoF7Service) (lsp, args) -> {
            seen[0] = args + "/" + lsp.getBillFormId();
            ListShowParameter mine = new ListShowParameter();
            mine.setFormId("ext_bankf7");
            return mine;
        });
        FormView v = Host.openNew(F);
        v.getPageCache().put("extF7Param", "x");
        Host.setValue(v, "payee_supplier", sup.getPkValue());
        Host.click(v, "payeeaccount");
        assertEquals("ext_bankf7", last(v).getFormId());
        assertEquals("x/bd_supplier", seen[0]);
    }

    @Test
    void choosingPayeeWithoutCurrencyNameOrValueIsRefused() {
        DynamicObject sup = RecBillData.partner("bd_supplier", "供应商甲", null, "S-1", true);
        DynamicObject blank = RecBillData.partner("bd_supplier", " ", null, "B-1", true);
        FormView v = Host.openNew(F);
        // With the currency cleared, choosing a payee fails with one error and leaves the account
        // empty.
        Host.setValue(v, "currencyfield", null);
        Host.setValue(v, "payee_supplier", sup.getPkValue());
        assertEquals(List.of("请先选择“币种”。"), v.getNotifications("error"));
        assertEmpty(v, "payeeaccount");
        v = Host.openNew(F);
        Host.setValue(v, "payee_supplier", sup.getPkValue());
        // Clearing the payee raises a second kind of error. Errors accumulate, so the blank-named
        // supplier's message is entry 1, and its whitespace name is not copied to payee.
        Host.setValue(v, "payee_supplier", null);
        assertEquals(List.of("请选择收款方。"), v.getNotifications("error"));
        Host.setValue(v, "payee_supplier", blank.getPkValue());
        assertEquals("请联系管理员检查收款方信息是否正确。", v.getNotifications("error").get(1));
        assertEmpty(v, "payee");
    }
}
