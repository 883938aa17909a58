/*
 * Tests the receipt change bill's edit form. It checks the header filled from the current user
 * when the bill is new, and the error and locked content panel when that user has no main org or
 * no accounting org. It also checks the payee-account button, which opens a different picker
 * depending on the payee type and the internalaccsource parameter, and refuses rows that lack a
 * source id or payee type. Last come the source-bill hyperlink and the audit and invalid toolbar
 * of a stored bill. Most tests begin with billWithRow, a new bill with one changedetail row
 * pointing at the pay bill stored in setUp.
 */
package kd.fi.fr.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.fi.fr.TestData;

class ReceiptChangeBillEditPluginTest {
    private static final String BILL = "fr_receipt_changebill";
    private DynamicObject payBill;
    private DynamicObject bank;

    @BeforeEach
    void setUp() {
        TestData.setUp();
        // This pay bill is the source every detail row points to through payBillId.
        payBill = Store.save("fr_glreim_paybill", "billno", "P01", "payer", TestData.company, "creator", TestData.user);
        bank = Store.save("bd_bebank", "number", "B01", "name", "工商银行");
    }

    /** A new change bill with one detail row of that payee. */
    private FormView billWithRow(String sourceId, String payeeType, DynamicObject payee) {
        FormView v = Host.openNew(BILL);
        v.getModel().createNewEntryRow("changedetail");
        v.getModel().setValue("esourcebillid", sourceId, 0);
        v.getModel().setValue("esourcebillno", "P01", 0);
        v.getModel().setValue("epayeetype", payeeType, 0);
        // The payee id is kept as the string form of the primary key; a null payee gives an empty
        // string, which ce3 uses because it needs no payee.
        v.getModel().setValue("epayeeid", payee == null ? "" : String.valueOf(payee.getPkValue()), 0);
        v.getModel().setValue("currency", TestData.cny.getPkValue(), 0);
        return v;
    }

    private DynamicObject supplier(Object internalOrg) {
        // The supplier gets one CNY bank row. A non-null internalOrg makes the account button
        // follow the internalaccsource parameter, as
        // internalSupplierFollowsAccountSourceAndIncompleteRowsAreRefused shows; with null it
        // opens the supplier list.
        DynamicObject s = Store.save("bd_supplier", "number", "S01", "name", "供应商", "internal_company", internalOrg);
        DynamicObject row = s.getDynamicObjectCollection("entry_bank").addNew();
        row.set("bankaccount", "6222000011112222");
        row.set("bank", bank);
        row.set("currency", TestData.cny);
        return Store.save(s);
    }

    private String payBillId() {
        return String.valueOf(payBill.getPkValue());
    }

    private static Object pk(FormView v, String key, int row) {
        DynamicObject o = (DynamicObject) v.getModel().getValue(key, row);
        return o == null ? null : o.getPkValue();
    }

    @Test
    void ce1_newBillFillsApplicantHeaderAndAccountingOrg() {
        // The masking rule keeps the first 3 and last 4 characters of the phone, so the test
        // user's phone is shown as 138****1234.
        Store.save("pc_desensitizerule", "entity", "bos_user", "field", "phone", "scene", "FORM", "keepfront", 3, "keepend", 4);
        FormView v = Host.openNew(BILL);
        assertEquals("/img/u01.png", v.getImageUrl("applierpic"));
        assertEquals("张三", v.getLabelText("applierv"));
        assertEquals("138****1234", v.getLabelText("telv"));
        assertEquals(TestData.dept.getPkValue(), ((DynamicObject) v.getModel().getValue("dept")).getPkValue());
        assertEquals("会计", v.getModel().getValue("applierpositionv"));
        assertEquals(TestData.company.getPkValue(), ((DynamicObject) v.getModel().getValue("company")).getPkValue());
        assertEquals(TestData.company.getPkValue(), ((DynamicObject) v.getModel().getValue("accountingorg")).getPkValue());
        assertTrue(v.getNotifications("error").isEmpty());
        assertTrue(v.isEnabled("contentpanelflex"));
    }

    @Test
    void noMainOrgOrNoAccountingOrgLocksTheBill() {
        DynamicObject noOrg = Store.save("bos_user", "name", "李四");
        // Switches the current user to one stored without a main org; the second argument is the
        // org id.
        Host.setUser(noOrg.getLong("id"), TestData.company.getLong("id"));
        FormView v = Host.openNew(BILL);
        assertEquals("必须为提单人设置主职位，请到“系统服务云>基础服务>人员”处设置。", v.getNotifications("error").get(0));
        assertFalse(v.isVisible("titlepanel"));
        assertFalse(v.isEnabled("contentpanelflex"));
        assertNull(v.getModel().getValue("accountingorg"));

        // This org is a company but is saved without functions, so the accounting-org lookup fails
        // and gives the second error.
        DynamicObject plainOrg = Store.save("bos_org", "number", "X01", "name", "无核算", "iscompany", true);
        DynamicObject u = Store.save("bos_user", "name", "王五", "mainorg", plainOrg);
        Host.setUser(u.getLong("id"), TestData.company.getLong("id"));
        v = Host.openNew(BILL);
        assertEquals("查找提单人核算组织失败，请先联系管理员授权核算组织数据权限再提单", v.getNotifications("error").get(0));
        assertFalse(v.isEnabled("contentpanelflex"));
    }

    @Test
    void ce2_payeeAccountButtonListsSupplierAccountsAndFillsRow() {
        DynamicObject s = supplier(null);
        FormView v = billWithRow(payBillId(), "bd_supplier", s);
        Host.click(v, "epayeeaccountnew", 0);
        ListShowParameter list = (ListShowParameter) v.getShownForms().get(0);
        assertEquals("bos_listf7", list.getFormId());
        assertEquals("bd_supplier", list.getBillFormId());
        // A pick names the supplier and one of its bank rows. Closing the list copies that row's
        // account number and bank into detail row 0.
        Object rowId = s.getDynamicObjectCollection("entry_bank").get(0).getPkValue();
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        picked.add(new ListSelectedRow(s.getPkValue(), rowId));
        Host.closeShown(v, picked);
        assertEquals("6222000011112222", v.getModel().getValue("epayeeaccountnew", 0));
        assertEquals(bank.getPkValue(), pk(v, "epayeebanknew", 0));
    }

    @Test
    void internalSupplierFollowsAccountSourceAndIncompleteRowsAreRefused() {
        DynamicObject acct = Store.save("bd_accountbanks", "bankaccountnumber", "9558001", "company", TestData.company,
                "bank", bank, "currency", TestData.cny);
        DynamicObject param = Store.save("bos_appparam", "app", "0efa1992000000ac", "org", TestData.company,
                "key", "internalaccsource", "value", "3");
        DynamicObject s = supplier(TestData.company);
        FormView v = billWithRow(payBillId(), "bd_supplier", s);
        Host.click(v, "epayeeaccountnew", 0);
        // With the parameter at 3, the internal supplier gets the self-selection form, which
        // returns a map of entity and id rather than selected rows.
        assertEquals("fr_accountselfselection", v.getShownForms().get(0).getFormId());
        Host.closeShown(v, Map.of("entity", "bd_accountbanks", "id", acct.getPkValue()));
        assertEquals("9558001", v.getModel().getValue("epayeeaccountnew", 0));

        // Changing the parameter to 1 makes the same button open a bd_accountbanks list. The index
        // is 1 because shown forms accumulate on the view.
        param.set("value", "1");
        Store.save(param);
        Host.click(v, "epayeeaccountnew", 0);
        assertEquals("bd_accountbanks", ((ListShowParameter) v.getShownForms().get(1)).getBillFormId());
        // The account is cleared first, so the next assertion proves the pick filled it again.
        v.getModel().setValue("epayeeaccountnew", "", 0);
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        picked.add(new ListSelectedRow(acct.getPkValue()));
        Host.closeShown(v, picked);
        assertEquals("9558001", v.getModel().getValue("epayeeaccountnew", 0));
        // After the pick, nothing is left under internal_org in the page cache.
        assertNull(v.getPageCache().get("internal_org"));

        // A source id of "0" counts as missing, like an empty payee type: each row gets its own
        // tip and opens no form.
        FormView noSource = billWithRow("0", "bd_supplier", s);
        Host.click(noSource, "epayeeaccountnew", 0);
        FormView noType = billWithRow(payBillId(), "", s);
        Host.click(noType, "epayeeaccountnew", 0);
        assertEquals(List.of("源单id为空。"), noSource.getNotifications("tip"));
        assertEquals(List.of("请填写收款方类型。"), noType.getNotifications("tip"));
        assertTrue(noSource.getShownForms().isEmpty() && noType.getShownForms().isEmpty());
    }

    @Test
    void ce3_sourceBillNumberOpensSourceBillReadOnly() {
        FormView v = billWithRow(payBillId(), "bd_supplier", null);
        Host.clickHyperLink(v, "changedetail", "esourcebillno", 0);
        BillShowParameter p = (BillShowParameter) v.getShownForms().get(0);
        assertEquals("fr_glreim_paybill", p.getFormId());
        assertEquals(payBill.getPkValue(), p.getPkId());
        assertEquals(OperationStatus.VIEW, p.getStatus());

        // A source request type of B sends the same hyperlink to the salary pay request bill
        // instead of the pay bill.
        v.getModel().setValue("sourcerequestbilltype", "B", 0);
        Host.clickHyperLink(v, "changedetail", "esourcebillno", 0);
        assertEquals("fr_salarypay_requestbill", v.getShownForms().get(1).getFormId());
    }

    @Test
    void ce4_invalidBillHidesAuditAndDisablesInvalidAfterOperation() {
        DynamicObject b = Store.save(BILL, "billno", "RC01", "billstatus", "F", "creator", TestData.user,
                "accountingorg", TestData.company);
        FormView v = Host.openBill(BILL, b.getPkValue());
        assertTrue(v.isVisible("bar_audit"));
        // A stored bill with status F shows the audit button until the refresh operation runs;
        // afterwards audit is hidden and invalid is disabled.
        Host.invokeOperation(v, "refresh");
        assertFalse(v.isVisible("bar_audit"));
        assertFalse(v.isEnabled("invalid"));
    }
}
