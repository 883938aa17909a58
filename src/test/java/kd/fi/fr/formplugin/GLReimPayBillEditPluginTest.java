/*
 * Exercises the pay bill form F through the host harness: linking bills into assoapply, the
 * integer-digit limit on totals at save and submit, unaudit with its reason dialog and its
 * blockers, hyperlinks to linked bills, provision reversal reporting, detail import and the
 * internal company picker. setUp resets the shared data and stores a business item. audited()
 * stores a bill already in status C for the unaudit tests. Spy is attached as a custom plugin so
 * pb3 can read the option that the unaudit operation carries. last, addRow and status read the
 * latest shown form, fill an entry row and reload a bill's status.
 */
package kd.fi.fr.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.host.Host;
import kd.bos.host.Metadata;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fr.TestData;

class GLReimPayBillEditPluginTest {
    static final String F = "fr_glreim_paybill";
    /**
     * Business item stored in setUp; pb1 and the linking test set it as biztype.
     */
    DynamicObject biz;

    /** Records the reason the unaudit operation carries. */
    public static class Spy extends AbstractBillPlugIn {
        /**
         * Static because the form builds the plugin from the class name given to addCustPlugin, so
         * the test has no handle on the instance; each afterDoOperation overwrites it.
         */
        static String reason;

        @Override
        public void afterDoOperation(AfterDoOperationEventArgs e) {
            // Reads option variable P001msg with null as the default; pb3 expects it to begin with
            // the reason typed into the dialog.
            reason = ((FormOperate) e.getSource()).getOption().getVariableValue("P001msg", null);
        }
    }

    @BeforeEach
    void setUp() {
        TestData.setUp();
        biz = Store.save("bd_businessitem", "number", "BT01", "name", "差旅");
    }

    /**
     * Stores a bill with billstatus C, which the unaudit tests expect to stay C when refused and
     * to turn into A once unaudit succeeds.
     */
    static DynamicObject audited() {
        return Store.save(F, "billno", "P001", "billstatus", "C", "creator", TestData.user,
                "accountingorg", TestData.company, "currencyfield", TestData.cny);
    }

    static FormShowParameter last(FormView v) {
        return v.getShownForms().get(v.getShownForms().size() - 1);
    }

    /**
     * Creates a row and then sets alternating key/value pairs on it; keys must be Strings, and an
     * odd-length array fails at keyValues[i + 1].
     */
    static int addRow(FormView v, String entry, Object... keyValues) {
        int row = v.getModel().createNewEntryRow(entry);
        for (int i = 0; i < keyValues.length; i += 2) {
            v.getModel().setValue((String) keyValues[i], keyValues[i + 1], row);
        }
        return row;
    }

    static String status(DynamicObject bill) {
        // Reloads from the store so the status reflects what the operation saved, not what the
        // open form holds.
        return Store.get(F, bill.getPkValue()).getString("billstatus");
    }

    @Test
    void pb1_linkBillsAddsAssoapplyRows() {
        FormView v = Host.openNew(F);
        Host.setValue(v, "biztype", biz.getPkValue());
        // The new form supplies accounting org and currency, so with biztype set the button opens
        // the link dialog and passes the org key as text.
        assertTrue(Host.clickItem(v, "addassoapply"));
        assertEquals("fr_glrpaybill_assoapply", last(v).getFormId());
        assertEquals(String.valueOf(TestData.company.getPkValue()), last(v).getCustomParam("accountingorg"));
        // Returning one selected bill must add one assoapply row holding its number, its id, the
        // current user as applier and its total in reimamount_aa.
        Host.closeShown(v, "fr_glrpaybill_assoapply", List.of(Map.of("billno", "R001", "billid", "123",
                "formid", "fr_glreim_paybill", "biztypeid", biz.getPkValue(), "totalamount", new BigDecimal("10"))));
        IDataModel m = v.getModel();
        assertEquals(1, m.getEntryRowCount("assoapply"));
        assertEquals("R001", m.getValue("assoreimbillnum", 0));
        assertEquals("123", m.getValue("assoreimbillid", 0));
        assertEquals(TestData.user.getPkValue(), ((DynamicObject) m.getValue("applier", 0)).getPkValue());
        // compareTo is used so that a scale difference, such as 10 against 10.00, does not fail
        // the check.
        assertEquals(0, new BigDecimal("10").compareTo((BigDecimal) m.getValue("reimamount_aa", 0)));
        Host.clickItem(v, "addassoapply");
        // Opening the dialog again passes the numbers already linked, here R001, as billnolist.
        assertEquals(List.of("R001"), last(v).getCustomParam("billnolist"));
    }

    @Test
    void linkingNeedsAccountingOrgBizTypeAndCurrency() {
        FormView v = Host.openNew(F);
        // Each missing precondition blocks the click with one tip; on the third click both
        // currency and accounting org are empty, yet only the accounting org tip appears.
        assertFalse(Host.clickItem(v, "addassoapply"));
        Host.setValue(v, "biztype", biz.getPkValue());
        Host.setValue(v, "currencyfield", null);
        assertFalse(Host.clickItem(v, "addassoapply"));
        Host.setValue(v, "accountingorg", null);
        assertFalse(Host.clickItem(v, "addassoapply"));
        assertEquals(List.of("请先选择“报账业务类型”。", "请先选择“币种”。", "请先选择核算组织。"), v.getNotifications("tip"));
        // None of the refused clicks opens a dialog.
        assertTrue(v.getShownForms().isEmpty());
    }

    @Test
    void pb2_saveStopsWhenLocalTotalExceedsPrecision() {
        FormView v = Host.openNew(F);
        // 12345678901234 has 14 integer digits, so save is refused with a tip naming both local
        // totals and nothing is stored.
        Host.setValue(v, "totalamountloc", new BigDecimal("12345678901234.00"));
        assertFalse(Host.clickItem(v, "bar_save"));
        assertEquals(List.of("合计金额（本位币）、记账明细-合计金额（本位币）超出限制。"), v.getNotifications("tip"));
        assertTrue(Store.all(F).isEmpty());
    }

    @Test
    void precisionLimitIsThirteenIntegerDigits() {
        FormView v = Host.openNew(F);
        // 9999999999999.99 has 13 integer digits and passes submit; 1E+14, which is
        // 100000000000000 with 15 digits, is refused.
        Host.setValue(v, "totalamountloc", new BigDecimal("9999999999999.99"));
        assertTrue(Host.clickItem(v, "bar_submit"));
        assertEquals(1, Store.all(F).size());
        Host.setValue(v, "totalamountloc", new BigDecimal("1E+14"));
        assertFalse(Host.clickItem(v, "bar_submit"));
    }

    @Test
    void pb3_unauditAsksReasonThenUnaudits() {
        DynamicObject bill = audited();
        BillShowParameter p = new BillShowParameter();
        p.setFormId(F);
        p.setPkId(bill.getPkValue());
        p.setStatus(OperationStatus.VIEW);
        p.addCustPlugin(Spy.class.getName());
        // Opened in view mode with Spy attached; the first unaudit returns unsuccessful, only
        // opens fr_unauditmsg and leaves the status at C.
        FormView v = Host.open(p);
        assertFalse(Host.invokeOperation(v, "unaudit").isSuccess());
        assertEquals("fr_unauditmsg", last(v).getFormId());
        assertEquals("C", status(bill));
        // Closing the dialog with a reason runs the unaudit: the status becomes A, and Spy sees
        // the reason followed by a bar and the user's name.
        Host.closeShown(v, "fr_unauditmsg", Map.of("msg", "重复付款"));
        assertEquals("A", status(bill));
        assertTrue(Spy.reason.startsWith("重复付款|张三|"), Spy.reason);
    }

    @Test
    void unauditBlockedByVoucherOrReceipt() {
        DynamicObject bill = audited();
        // First pass: a voucher whose sourcebillid is this bill blocks unaudit; after it is
        // deleted, a receipt bill whose caventry references P001 blocks the second pass.
        DynamicObject voucher = Store.save("gl_voucher", "sourcebillid", bill.getPkValue());
        FormView v = Host.openBill(F, bill.getPkValue());
        Host.invokeOperation(v, "unaudit");
        Store.delete("gl_voucher", voucher.getPkValue());
        DynamicObject rec = Metadata.newObject("fr_glreim_recbill");
        rec.set("billno", "R1");
        rec.getDynamicObjectCollection("caventry").addNew().set("sourcebillno", "P001");
        Store.save(rec);
        Host.invokeOperation(v, "unaudit");
        // Both tips arrive, the second quoting R1, and the reason dialog is never shown, so the
        // blockers are checked before a reason is asked for.
        assertEquals(List.of("该单据已生成凭证，不允许反审核。如确定要反审核，请先删除关联的凭证。",
                "当前单据已被总账收款报账单”[R1]”核销引用，不允许反审核，请先取消核销引用。"), v.getNotifications("tip"));
        assertTrue(v.getShownForms().isEmpty());
        assertEquals("C", status(bill));
    }

    @Test
    void pb4_hyperlinksOpenLinkedBillReadOnly() {
        // A tally bill of request type B is expected to open as fr_salary_provision in view mode.
        DynamicObject provision = Store.save("ssc_tallyapplybill", "billno", "T1", "requestbilltype", "B", "creator", TestData.user);
        DynamicObject change = Store.save("fr_receipt_changebill", "billno", "RC1", "creator", TestData.user);
        FormView v = Host.openNew(F);
        addRow(v, "assoapply", "assoreimbillid", String.valueOf(provision.getPkValue()), "assoreimbilltype", "ssc_tallyapplybill");
        // The receipt row is matched by its bill number RC1 to the stored change bill, whose key
        // the opened form carries.
        addRow(v, "mutilreceiptentry", "mutilreceiptbillno", "RC1");
        Host.clickHyperLink(v, "assoapply", "assoreimbillnum", 0);
        BillShowParameter p = (BillShowParameter) last(v);
        assertEquals(List.of("fr_salary_provision", provision.getPkValue(), OperationStatus.VIEW),
                List.of(p.getFormId(), p.getPkId(), p.getStatus()));
        Host.clickHyperLink(v, "mutilreceiptentry", "mutilreceiptbillno", 0);
        p = (BillShowParameter) last(v);
        assertEquals(List.of("fr_receipt_changebill", change.getPkValue(), OperationStatus.VIEW),
                List.of(p.getFormId(), p.getPkId(), p.getStatus()));
    }

    @Test
    void linkedBillFormFollowsItsRequestType() {
        // Request types D, A and an unknown Z map to fr_tax_provision, ssc_tallyapplybill and
        // ssc_tallyapplybill.
        DynamicObject tax = Store.save("ssc_tallyapplybill", "billno", "T2", "requestbilltype", "D");
        DynamicObject apply = Store.save("ssc_tallyapplybill", "billno", "T3", "requestbilltype", "A", "creator", TestData.user);
        DynamicObject unknown = Store.save("ssc_tallyapplybill", "billno", "T4", "requestbilltype", "Z", "creator", TestData.user);
        FormView v = Host.openNew(F);
        addRow(v, "assoapply", "assoreimbillid", String.valueOf(tax.getPkValue()), "assoreimbilltype", "ssc_tallyapplybill");
        addRow(v, "assoapply", "assoreimbillid", String.valueOf(apply.getPkValue()), "assoreimbilltype", "ssc_tallyapplybill");
        addRow(v, "assoapply", "assoreimbillid", String.valueOf(unknown.getPkValue()), "assoreimbilltype", "ssc_tallyapplybill");
        // RC9 matches no stored change bill, so its click opens nothing and four clicks show three
        // forms.
        addRow(v, "mutilreceiptentry", "mutilreceiptbillno", "RC9");
        Host.clickHyperLink(v, "assoapply", "assoreimbillnum", 0);
        Host.clickHyperLink(v, "assoapply", "assoreimbillnum", 1);
        Host.clickHyperLink(v, "assoapply", "assoreimbillnum", 2);
        Host.clickHyperLink(v, "mutilreceiptentry", "mutilreceiptbillno", 0);
        List<String> shown = new ArrayList<>();
        v.getShownForms().forEach(f -> shown.add(f.getFormId()));
        assertEquals(List.of("fr_tax_provision", "ssc_tallyapplybill", "ssc_tallyapplybill"), shown);
    }

    @Test
    void pb5_fullProvisionReversalPassesAppIdAndReports() {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(F);
        p.setStatus(OperationStatus.ADDNEW);
        p.setAppId("fr");
        FormView v = Host.open(p);
        // The option passed in is inspected afterwards: the form must have put its app id fr into
        // currbizappid.
        OperateOption option = OperateOption.create();
        assertTrue(Host.invokeOperation(v, "reversalprovision", option).isSuccess());
        assertEquals("fr", option.getVariableValue("currbizappid"));
        assertEquals(List.of("全额冲销计提成功。"), v.getNotifications("success"));
    }

    @Test
    void reversalFailuresReportedAsWarnings() {
        Object t1 = Store.save("ssc_tallyapplybill", "billno", "T1").getPkValue();
        Object t3 = Store.save("ssc_tallyapplybill", "billno", "T3").getPkValue();
        FormView v = Host.openNew(F);
        addRow(v, "assoapply", "assoreimbillnum", "T1");
        addRow(v, "assoapply", "assoreimbillnum", "T2");
        OperateOption option = OperateOption.create();
        // The option carries one validation message for T2 and the keys of T1 and T3 as failed
        // records; the form reports both as operation warnings and gives no success notice.
        option.setVariableValue("validatemsg", "[{\"message\":\"T2未审核\"}]");
        option.setVariableValue("oprrrormsg", "[{\"pkValue\":" + t1 + "},{\"pkValue\":" + t3 + "}]");
        Host.invokeOperation(v, "reversalprovision", option);
        assertTrue(v.getNotifications("success").isEmpty());
        // The bill count of 2 matches the two assoapply rows.
        assertEquals(2, v.getOperationResults().get(0).getBillCount());
        List<String> warnings = v.getNotifications("operation");
        assertEquals("T2未审核", warnings.get(0));
        // The failed keys are turned back into bill numbers, T1,T3, even though T3 is in no row of
        // this form.
        assertTrue(warnings.get(1).startsWith("薪酬发放报账单关联的计提单（T1,T3）不满足冲销条件"), warnings.get(1));
    }

    @Test
    void pb6_importDetailsCopiesTallyAmountOfPayTypeB() {
        FormView v = Host.openNew(F);
        Host.setValue(v, "requestbilltype", "B");
        // With request type B, importdetails copies tallyamount only from detail rows of
        // salarypaytype B, so unreceiveamt becomes 100 and 0.
        addRow(v, "tallydetails", "salarypaytype", "B", "tallyamount", new BigDecimal("100"));
        addRow(v, "tallydetails", "salarypaytype", "A", "tallyamount", new BigDecimal("50"));
        assertTrue(Host.invokeOperation(v, "importdetails").isSuccess());
        assertEquals(0, new BigDecimal("100").compareTo((BigDecimal) v.getModel().getValue("unreceiveamt", 0)));
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) v.getModel().getValue("unreceiveamt", 1)));
    }

    @Test
    void pb7_companyPickerListsOtherInternalCompanies() {
        // Three suppliers: internal for org2, internal for the company itself, and external. While
        // accountingorg is set, the company's own internal supplier is left out; once it is
        // cleared, both internal ones are listed.
        DynamicObject org2 = Store.save("bos_org", "number", "C02", "name", "子公司");
        DynamicObject other = Store.save("bd_supplier", "name", "子公司", "chkisinternalcompany", true, "internal_company", org2);
        DynamicObject self = Store.save("bd_supplier", "name", "总公司", "chkisinternalcompany", true, "internal_company", TestData.company);
        Store.save("bd_supplier", "name", "外部", "chkisinternalcompany", false);
        FormView v = Host.openNew(F);
        assertEquals(List.of(other.getPkValue()), ids(Host.openPicker(v, "prepaidcompany")));
        Host.setValue(v, "accountingorg", null);
        assertEquals(List.of(other.getPkValue(), self.getPkValue()), ids(Host.openPicker(v, "prepaidcompany")));
    }

    /**
     * Runs a picker's filters as a query on bd_supplier and collects the ids in result order;
     * pb7's list comparisons depend on that order.
     */
    static List<Object> ids(List<QFilter> filters) {
        List<Object> ids = new ArrayList<>();
        QueryServiceHelper.query("bd_supplier", "id", filters.toArray(new QFilter[0])).forEach(r -> ids.add(r.get("id")));
        return ids;
    }
}
