/*
 * Exercises the receipt bill form, whose id is F from RecBillData, through the host test harness,
 * and asserts model values, labels, visibility, notifications and saved records. Each test first
 * rebuilds the RecBillData fixtures. It then opens the form new, from a saved bill or as a copy,
 * and drives value changes, clicks and operations. lastShown and pick reach child forms the bill
 * opens, such as list pickers, the pay bill row selector and the downstream bill, so tests can
 * inspect their parameters or close them with a chosen result.
 */
package kd.fi.fr.formplugin;

import static kd.fi.fr.formplugin.RecBillData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.fi.fr.TestData;

class GlreimReceiptBillFormPluginTest {
    @BeforeEach
    void setUp() {
        // Runs before every test, so each case starts from the fixture data RecBillData builds
        // rather than records left by another test.
        RecBillData.setUp();
    }

    static FormShowParameter lastShown(FormView v) {
        // Picks the most recently shown form. With nothing shown, get(-1) throws
        // IndexOutOfBoundsException.
        return v.getShownForms().get(v.getShownForms().size() - 1);
    }

    @Test
    void rb1_newBillTakesReceipterFromBankrollOrg() {
        // The account is saved before the form opens, because the new bill's receipter, department
        // and account defaults are filled when it is created.
        DynamicObject acc = acct(TestData.company, "6222001", true, false);
        FormView v = Host.openNew(F);
        assertEquals(TestData.company.getPkValue(), get(v, "receipter"));
        assertEquals(TestData.dept.getPkValue(), get(v, "userdept"));
        assertEquals("6222001", get(v, "receipteraccount"));
        assertEquals(acc.getPkValue(), get(v, "receipteraccountid"));
    }

    @Test
    void rb2_openShowsLabelsAndColumns() {
        DynamicObject table = Store.save("bd_exratetable", "name", "固定汇率", "forbidmodifyrate", true);
        DynamicObject b = bill("A", "standardrecamountsum", new BigDecimal("710.5"), "resourcebillno", "FK-001",
                "exratetable", table);
        row(b, "settleentry", "payertype", "bd_supplier");
        FormView v = open(b);
        // 710.5 is expected as "¥710.50": a currency sign with two decimals.
        assertEquals("¥710.50", v.getLabelText("lbamountval"));
        assertEquals("总公司", v.getLabelText("lbreceipterval"));
        assertEquals("FK-001", v.getLabelText("resourcebillnolab"));
        // A settlement row whose payer type is bd_supplier is expected to show internalsup and
        // hide internalcus and receipterbank.
        assertFalse(v.isVisible("receipterbank"));
        assertTrue(v.isVisible("internalsup"));
        assertFalse(v.isVisible("internalcus"));
        // The bill's rate table has forbidmodifyrate set, so the exchange rate field must be
        // locked.
        assertFalse(v.isEnabled("exchangerate"));
    }

    @Test
    void rb3_auditedBillInDhcHidesEditAndVoucherItems() {
        DynamicObject b = bill("D");
        Store.save(b);
        BillShowParameter p = new BillShowParameter();
        p.setFormId(F);
        p.setPkId(b.getPkValue());
        p.setStatus(OperationStatus.EDIT);
        // The bill has status "D" and is opened for edit under app "dhc", the combination whose
        // toolbar and voucher items are checked below.
        p.setAppId("dhc");
        FormView v = Host.open(p);
        assertFalse(v.isVisible("bar_save"));
        assertFalse(v.isVisible("bar_submit"));
        assertTrue(v.isVisible("bar_track"));
        assertTrue(v.isEnabled("bar_unaudit"));
        assertTrue(v.isVisible("bar_receivepushpay"));
        assertFalse(v.isEnabled("bizinfo"));
        assertFalse(v.isVisible("creatvoucher"));
        assertFalse(v.isVisible("bar_audit"));
    }

    @Test
    void rb4_copyResetsWriteOffAndRecomputesAtNewRate() {
        DynamicObject sup = partner("bd_supplier", "内部供应商", org2);
        DynamicObject biz = Store.save("bd_businessitem", "name", "停用类型", "enable", true, "isleaf", true);
        DynamicObject b = bill("D", "currencyfield", TestData.usd, "exchangerate", new BigDecimal("7"), "biztype", biz,
                "recamountsum", 100, "standardrecamountsum", 700, "casrecamount", 30, "claimamount", 20,
                "isgenvoucher", true);
        row(b, "settleentry", "payertype", "bd_supplier", "supplier", sup, "recamount", 100, "standardrecamount", 700);
        row(b, "tallyentry", "tallyamount", 100, "standardtallyamount", 700);
        row(b, "caventry", "sourcebillno", "FK-1", "cavpayamount", 10);
        Store.save(b);
        // Copy trace: the source holds rate 7 and a 700 local amount. The copy is expected to take
        // rate 7.1, so 100 × 7.1 = 710 in the settle row, the tally row and the total. Write-off
        // rows and amounts are cleared, castorecamount returns to the full 100, and biztype and
        // isgenvoucher are reset.
        FormView v = Host.openCopy(F, b.getPkValue());
        assertEquals(0, v.getModel().getEntryRowCount("caventry"));
        amt("0", get(v, "casrecamount"));
        amt("0", get(v, "claimamount"));
        amt("100", get(v, "castorecamount"));
        amt("7.1", get(v, "exchangerate"));
        amt("710", get(v, "standardrecamount", 0));
        amt("710", get(v, "standardtallyamount", 0));
        amt("710", get(v, "standardrecamountsum"));
        amt("100", get(v, "unpayamt", 0));
        assertNull(get(v, "biztype"));
        assertEquals(Boolean.FALSE, get(v, "isgenvoucher"));
    }

    @Test
    void rb5_pickingSupplierSetsTypeNameAndDefaultAccount() {
        // The supplier has two bank rows, and only the second is flagged true. That row (index 1,
        // "SUP-2") is expected as the default payer account.
        DynamicObject sup = partner("bd_supplier", "供应商A", null, "SUP-1", false, "SUP-2", true);
        acct(org2, "ORG2-1", true, false);
        FormView v = Host.openNew(F);
        int r = v.getModel().createNewEntryRow("settleentry");
        Host.setValue(v, "casorg", org2.getPkValue(), r);
        Host.setValue(v, "supplier", sup.getPkValue(), r);
        assertEquals("bd_supplier", get(v, "payertype", r));
        assertEquals("供应商A", get(v, "payername", r));
        // Picking a supplier is expected to clear the row's casorg, which was set just before.
        assertNull(get(v, "casorg", r));
        assertEquals("SUP-2", get(v, "payeraccount", r));
        assertEquals(bankRow(sup, 1), get(v, "payeraccountid", r));
        assertEquals(bank.getPkValue(), get(v, "payerbank", r));
    }

    @Test
    void rb6_typedNameUnlikeThePayerTurnsRowToOther() {
        DynamicObject sup = partner("bd_supplier", "供应商A", null, "SUP-1", true);
        FormView v = Host.openNew(F);
        int r = v.getModel().createNewEntryRow("settleentry");
        Host.setValue(v, "supplier", sup.getPkValue(), r);
        // A typed name that differs from the supplier's name switches the row to payer type
        // "other", drops the supplier and keeps the typed text.
        Host.setValue(v, "payername", "张三个人", r);
        assertEquals("other", get(v, "payertype", r));
        assertNull(get(v, "supplier", r));
        assertEquals("张三个人", get(v, "payername", r));
    }

    @Test
    void rb7_payerAccountButtonListsBankRowsAndFillsTheChoice() {
        DynamicObject sup = partner("bd_supplier", "供应商A", null, "SUP-1", true, "SUP-2", false);
        FormView v = Host.openNew(F);
        int r = v.getModel().createNewEntryRow("settleentry");
        Host.setValue(v, "supplier", sup.getPkValue(), r);
        Host.click(v, "payeraccount", r);
        // The cast fails unless the click opened a list form. Its bill form id shows the bank rows
        // come from the supplier.
        ListShowParameter lsp = (ListShowParameter) lastShown(v);
        assertEquals("bd_supplier", lsp.getBillFormId());
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(new ListSelectedRow(sup.getPkValue(), bankRow(sup, 1)));
        // Closing the list with the pair (supplier pk, second bank row id) must fill the account
        // number, the account row id and its bank.
        Host.closeShown(v, rows);
        assertEquals("SUP-2", get(v, "payeraccount", r));
        assertEquals(bankRow(sup, 1), get(v, "payeraccountid", r));
        assertEquals(bank.getPkValue(), get(v, "payerbank", r));
    }

    @Test
    void rb8_receipterChangeRefreshesItsAccountAndLabel() {
        acct(TestData.company, "6222001", true, false);
        DynamicObject acc2 = acct(org2, "ORG2-1", true, false);
        FormView v = Host.openNew(F);
        // Changing the receipter to org2 is expected to refresh the account, its row id, the bank
        // and the receipter label together.
        Host.setValue(v, "receipter", org2.getPkValue());
        assertEquals("ORG2-1", get(v, "receipteraccount"));
        assertEquals(acc2.getPkValue(), get(v, "receipteraccountid"));
        assertEquals(bank.getPkValue(), get(v, "receipterfinbank"));
        assertEquals("分公司", v.getLabelText("lbreceipterval"));
    }

    @Test
    void rb9_tallyAmountGivesStandardAmountAndTotals() {
        FormView v = Host.openNew(F);
        Host.setValue(v, "exchangerate", new BigDecimal("7.1"));
        int r = v.getModel().createNewEntryRow("tallyentry");
        // With rate 7.1, tally amount 100 gives 710. Totals follow: recamountsum 100 and
        // standardrecamountsum 710.
        Host.setValue(v, "tallyamount", new BigDecimal("100"), r);
        amt("710", get(v, "standardtallyamount", r));
        amt("100", get(v, "recamountsum"));
        amt("100", get(v, "castorecamount"));
        amt("710", get(v, "standardrecamountsum"));
        assertEquals("¥710.0", v.getLabelText("lbamountval"));
        // Copying the row puts the duplicate at r + 1 and doubles the totals to 200 and 1420.
        // Deleting then restores 100 and 710.
        Host.clickItem(v, "copyentry1");
        amt("710", get(v, "standardtallyamount", r + 1));
        amt("200", get(v, "recamountsum"));
        amt("1420", get(v, "standardrecamountsum"));
        Host.clickItem(v, "deleteentry1");
        amt("100", get(v, "recamountsum"));
        amt("710", get(v, "standardrecamountsum"));
        Host.clickItem(v, "newentry");
        assertEquals(1, v.getModel().getEntryRowCount("settleentry"));
    }

    @Test
    void rb10_rateDateAfterTallyDateIsReverted() {
        FormView v = Host.openNew(F);
        Host.setValue(v, "tallydate", TestData.date(2026, 12, 10));
        // The first rate date (5th) is before the tally date (10th) and is accepted. The next one
        // (11th) is later, so the value reverts to the 5th and a tip is shown.
        Host.setValue(v, "exratedate", TestData.date(2026, 12, 5));
        Host.setValue(v, "exratedate", TestData.date(2026, 12, 11));
        assertEquals(TestData.date(2026, 12, 5), get(v, "exratedate"));
        assertEquals("汇率日期不得晚于记账日期。", last(v, "tip"));
    }

    @Test
    void rb11_businessTypeChangeClearsTallyDetails() {
        DynamicObject biz = Store.save("bd_businessitem", "name", "收款");
        DynamicObject detail = Store.save("bd_expenseitem", "name", "利息", "businessitem", biz);
        FormView v = Host.openNew(F);
        int r = v.getModel().createNewEntryRow("tallyentry");
        Host.setValue(v, "tbiztypedetail", detail.getPkValue(), r);
        // The detail belongs to the very type being chosen, yet the tally row's detail is still
        // expected to be cleared.
        Host.setValue(v, "biztype", biz.getPkValue());
        assertNull(get(v, "tbiztypedetail", r));
    }

    /** A new bill that picks tally row t of the pay bill through the write-off row picker. */
    static FormView pick(DynamicObject pay, DynamicObject t) {
        FormView v = Host.openNew(F);
        // addrow2 must open the pay bill row selector. The selected rows are returned under the
        // key "fr_glreim_paybill", each pairing the pay bill pk with a tally row id.
        Host.clickItem(v, "addrow2");
        assertEquals("fr_paybill_selc", lastShown(v).getFormId());
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(new ListSelectedRow(pay.getPkValue(), t.getLong("id")));
        Map<String, Object> ret = new HashMap<>();
        ret.put("fr_glreim_paybill", rows);
        Host.closeShown(v, ret);
        return v;
    }

    @Test
    void rb12_chosenPayBillRowsBecomeWriteOffRows() {
        DynamicObject pay = kd.bos.host.Metadata.newObject("fr_glreim_paybill");
        set(pay, "billno", "FK-01", "description", "差旅借款", "currencyfield", TestData.cny, "localcurrency",
                TestData.cny, "exchangerate", new BigDecimal("2"));
        DynamicObject t = row(pay, "tallydetails", "tallyamount", 1000, "stoppaymentamount", 100);
        Store.save(pay);
        DynamicObject other = bill("D");
        row(other, "caventry", "sourcebillno", "FK-01", "sourceentryid", t.getLong("id"), "cavpayamount", 300);
        Store.save(other);
        Store.save("bos_coderule", "billobj", F, "prefix", "SK", "length", 3, "serial", 0);
        FormView first = pick(pay, t);
        // The first bill writes off 200 against the picked row and is saved, so the second pick
        // sees it.
        Host.setValue(first, "cavpayamount", new BigDecimal("200"), 0);
        assertTrue(Host.clickItem(first, "bar_save"));
        FormView v = pick(pay, t);
        assertEquals("FK-01", get(v, "sourcebillno", 0));
        assertEquals("差旅借款", get(v, "cdescription", 0));
        // Trace: tally 1000 at rate 2 gives 2000 local. The saved "D" bill wrote off 300
        // (ccavamount), and the first new bill 200 (ccavrouteamount). Unpaid is 1000 − 100 stopped
        // − 300 − 200 = 400.
        amt("1000", get(v, "payamount", 0));
        amt("2000", get(v, "standardpayamount", 0));
        amt("300", get(v, "ccavamount", 0));
        amt("200", get(v, "ccavrouteamount", 0));
        amt("400", get(v, "cavunpayamount", 0));
        assertTrue(Host.clickItem(v, "bar_save"));
        // The code rule has prefix SK, length 3 and serial 0, so the two saves number SK001 and
        // SK002 in order.
        assertEquals(List.of("SK001", "SK002"), List.of(get(first, "billno"), get(v, "billno")));
    }

    @Test
    void rb13_submitStopsWhenSettlementAndTallyTotalsDiffer() {
        FormView v = Host.openNew(F);
        Host.setValue(v, "recamount", new BigDecimal("300"), v.getModel().createNewEntryRow("settleentry"));
        Host.setValue(v, "tallyamount", new BigDecimal("450"), v.getModel().createNewEntryRow("tallyentry"));
        // Settlement total 300 differs from tally total 450, so submit must fail, show the tip and
        // save nothing.
        assertFalse(Host.clickItem(v, "bar_submit"));
        assertEquals("结算信息与记账明细中的收款金额总额不相等，请检查。", last(v, "tip"));
        assertTrue(Store.all(F).isEmpty());
    }

    @Test
    void rb14_traceOpensTheOneDownstreamReceiptBill() {
        DynamicObject rec = Store.save("cas_recbill", "billno", "SKCL-1");
        // Grants the current user the permission item on this form that the downstream trace
        // needs.
        Store.save("perm_userperm", "user", TestData.user, "app", "fr", "entity", F, "permitem", "2T15P15SLIWS");
        FormView v = open(bill("D", "recbillno", "SKCL-1"));
        // The bill's recbillno matches the saved cas_recbill, which must open read-only by its pk.
        Host.clickItem(v, "bar_trackdownrb");
        BillShowParameter p = (BillShowParameter) lastShown(v);
        assertEquals("cas_recbill", p.getFormId());
        assertEquals(rec.getPkValue(), p.getPkId());
        assertEquals(OperationStatus.VIEW, p.getStatus());
    }

    @Test
    void rb15_pushPayRefusedWithoutUnpaidAmount() {
        DynamicObject b = bill("D");
        // The only settlement row has unpayamt 0, so the push operation must fail with the
        // operation message.
        row(b, "settleentry", "recamount", 100, "unpayamt", 0);
        FormView v = open(b);
        assertFalse(Host.invokeOperation(v, "receivepushpay").isSuccess());
        assertEquals("收款报账单没有未付金额，不能下推付款申请。", last(v, "operation"));
    }
}
