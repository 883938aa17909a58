/*
 * Runs the receipt bill form through the host harness to check its field rules and refusals. The
 * tests cover the receipter and its accounts, payer accounts for internal partners under the
 * internalaccsource parameter, payer type and name edits, totals when the rate or rows change,
 * undoing cleared header fields, the business type on copy, picker filters, write-off limits, save
 * checks, unaudit blockers, tracing to downstream receipts and pushing to payment. Unqualified
 * names such as F, org2, partner, acct, param, bill, row, open, get, amt and last come from the
 * static import of RecBillData. The local helpers read the last shown form, load the records a
 * picker's filter admits, build a one-row selection and add a settleentry row with one field set.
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

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.fi.fr.TestData;

/** The rules and error paths under the receipt bill's jobs. */
class GlreimReceiptBillFormPluginRulesTest {
    @BeforeEach
    void setUp() {
        // Each test starts from the shared data that RecBillData.setUp rebuilds.
        RecBillData.setUp();
    }

    static FormShowParameter lastShown(FormView v) {
        return v.getShownForms().get(v.getShownForms().size() - 1);
    }

    /**
     * Loads the records of an entity that pass all of a picker's filters, so tests can compare
     * what the picker would offer.
     */
    static List<DynamicObject> listed(String entity, List<QFilter> filters) {
        return Store.load(entity, filters.toArray(new QFilter[0]));
    }

    /**
     * Applies a list form's own list filter to its bill form entity, giving the rows that list
     * would show.
     */
    static List<DynamicObject> listed(FormShowParameter p) {
        ListShowParameter lsp = (ListShowParameter) p;
        return Store.load(lsp.getBillFormId(), new QFilter[] {lsp.getListFilterParameter().getFilter()});
    }

    /**
     * Builds a one-row selection of a bill key and an entry key, used as a list picker's return
     * value.
     */
    static ListSelectedRowCollection sel(Object pk, Object entryPk) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(new ListSelectedRow(pk, entryPk));
        return rows;
    }

    /**
     * Adds a settleentry row and sets one field through Host.setValue, so the form reacts as it
     * would to a user edit, then returns the new row's index.
     */
    static int settleRow(FormView v, String key, Object value) {
        int r = v.getModel().createNewEntryRow("settleentry");
        Host.setValue(v, key, value, r);
        return r;
    }

    @Test
    void receipterOfNonBankrollOrgIsItsMappedOrg() {
        // Saves the company with functions set to 10; until an org relation exists, a new bill has
        // no receipter.
        TestData.company.set("functions", "10");
        Store.save(TestData.company);
        FormView none = Host.openNew(F);
        assertNull(get(none, "receipter"));
        // Even an internal supplier of org2 gets its own account SUP-1 here, and its account
        // button lists bd_supplier.
        DynamicObject sup = partner("bd_supplier", "内部供应商", org2, "SUP-1", true);
        int r = settleRow(none, "supplier", sup.getPkValue());
        assertEquals("SUP-1", get(none, "payeraccount", r));
        Host.click(none, "payeraccount", r);
        assertEquals("bd_supplier", ((ListShowParameter) lastShown(none)).getBillFormId());
        // Once a bos_orgrelation row links the company to org2, a new bill takes org2 as its
        // receipter.
        Store.save("bos_orgrelation", "fromorg", TestData.company, "fromviewtype", "10", "toorg", org2, "toviewtype", "08");
        assertEquals(org2.getPkValue(), get(Host.openNew(F), "receipter"));
    }

    @Test
    void internalSupplierAccountFollowsInternalAccSource() {
        DynamicObject sup = partner("bd_supplier", "内部供应商", org2, "SUP-1", true);
        DynamicObject acc = acct(org2, "ORG2-1", true, false);
        FormView v = Host.openNew(F);
        // Without the parameter, the supplier's own account SUP-1 is used.
        int r = settleRow(v, "supplier", sup.getPkValue());
        assertEquals("SUP-1", get(v, "payeraccount", r));
        // With the parameter at 1, the row takes org2's account ORG2-1 together with its record
        // id.
        DynamicObject p = param("1");
        r = settleRow(v, "supplier", sup.getPkValue());
        assertEquals("ORG2-1", get(v, "payeraccount", r));
        assertEquals(acc.getPkValue(), get(v, "payeraccountid", r));
        // With the value 3, the name is filled but payeraccount is left as an empty string, not
        // null.
        p.set("value", "3");
        Store.save(p);
        r = settleRow(v, "supplier", sup.getPkValue());
        assertEquals("内部供应商", get(v, "payername", r));
        assertEquals("", get(v, "payeraccount", r));
    }

    @Test
    void orgAndPersonalPayersAndSettlementTypeChange() {
        acct(org2, "ORG2-1", true, false);
        acct(org2, "ORG2-V", true, true);
        DynamicObject virtual = Store.save("bd_settlementtype", "name", "虚拟户", "settlementtype", "14");
        DynamicObject person = Store.save("er_payeer", "name", "李四", "payer", TestData.user, "payeraccount", "P-1",
                "payerbank", bank);
        DynamicObject noName = partner("bd_customer", " ", null);
        FormView v = Host.openNew(F);
        // An org payer takes ORG2-1; choosing the settlement type stored with settlementtype 14 on
        // the row swaps it to ORG2-V.
        int r = settleRow(v, "casorg", org2.getPkValue());
        assertEquals("ORG2-1", get(v, "payeraccount", r));
        Host.setValue(v, "settlementtype", virtual.getPkValue(), r);
        assertEquals("ORG2-V", get(v, "payeraccount", r));
        // An er_payeer payer sets the type to er_payeer and brings its own account P-1.
        r = settleRow(v, "payer", person.getPkValue());
        assertEquals("er_payeer", get(v, "payertype", r));
        assertEquals("P-1", get(v, "payeraccount", r));
        // A customer whose name is a single space yields no payer name and a tip, so a blank name
        // counts as missing.
        r = settleRow(v, "customer", noName.getPkValue());
        assertNull(get(v, "payername", r));
        assertEquals("请联系管理员检查付款方信息是否维护正确。", last(v, "tip"));
    }

    @Test
    void payerTypeChangeAndNameEdits() {
        DynamicObject sup = partner("bd_supplier", "Alpha", null, "SUP-1", true);
        FormView v = Host.openNew(F);
        int r = settleRow(v, "supplier", sup.getPkValue());
        // A name typed in a different case still matches the supplier, so the type and reference
        // stay.
        Host.setValue(v, "payername", "alpha", r);
        assertEquals("bd_supplier", get(v, "payertype", r));
        assertEquals(sup.getPkValue(), get(v, "supplier", r));
        // Changing the payer type clears the reference, name and account, and swaps the visible
        // internal field from internalsup to internalcus.
        Host.setValue(v, "payertype", "bd_customer", r);
        assertNull(get(v, "supplier", r));
        assertNull(get(v, "payername", r));
        assertNull(get(v, "payeraccount", r));
        assertTrue(v.isVisible("internalcus"));
        assertFalse(v.isVisible("internalsup"));
        Host.click(v, "payername", r);
        assertEquals("bd_customer", ((ListShowParameter) lastShown(v)).getBillFormId());
        // With no type, the name click is refused with a tip.
        Host.setValue(v, "payertype", null, r);
        Host.click(v, "payername", r);
        assertEquals("请先选择付款方类型。", last(v, "tip"));
    }

    @Test
    void typedNameIsCheckedAgainstItsOwnRowsType() {
        DynamicObject sup = partner("bd_supplier", "Alpha", null, "SUP-1", true);
        DynamicObject cus = partner("bd_customer", "Beta", null, "CUS-1", true);
        FormView v = Host.openNew(F);
        int r0 = settleRow(v, "supplier", sup.getPkValue());
        int r1 = settleRow(v, "customer", cus.getPkValue());
        // Row 0's supplier is cleared before beta is typed on row 1; the name is resolved within
        // row 1's own type, bd_customer.
        Host.setValue(v, "supplier", null, r0);
        Host.setValue(v, "payername", "beta", r1);
        assertEquals("bd_customer", get(v, "payertype", r1));
        assertEquals(cus.getPkValue(), get(v, "customer", r1));
    }

    @Test
    void payerAccountButtonForInternalPayers() {
        DynamicObject sup = partner("bd_supplier", "内部供应商", org2, "SUP-1", true);
        acct(org2, "ORG2-1", true, false);
        DynamicObject acc = acct(org2, "ORG2-2", false, false);
        acct(TestData.company, "6222001", true, false);
        // With the parameter at 3, the account button opens fr_accountselfselection, and its
        // result map of id and entity fills ORG2-2 with its id.
        DynamicObject p = param("3");
        FormView v = Host.openNew(F);
        int r = settleRow(v, "supplier", sup.getPkValue());
        Host.click(v, "payeraccount", r);
        assertEquals("fr_accountselfselection", lastShown(v).getFormId());
        Map<String, Object> choice = new HashMap<>();
        choice.put("id", acc.getLong("id"));
        choice.put("entity", "bd_accountbanks");
        Host.closeShown(v, choice);
        assertEquals("ORG2-2", get(v, "payeraccount", r));
        assertEquals(acc.getPkValue(), get(v, "payeraccountid", r));
        // With the value 1, the list shows org2's two accounts, ORG2-1 and ORG2-2, but not the
        // company's 6222001.
        p.set("value", "1");
        Store.save(p);
        Host.click(v, "payeraccount", r);
        assertEquals(2, listed(lastShown(v)).size());
        Host.closeShown(v, sel(acc.getPkValue(), null));
        assertEquals(acc.getPkValue(), get(v, "payeraccountid", r));
        // Typing an account that matches no record resets payeraccountid to 0L rather than null.
        Host.setValue(v, "payeraccount", "9999", r);
        assertEquals(0L, get(v, "payeraccountid", r));
        // The type change drops the supplier, so the button asks for a payer first.
        Host.setValue(v, "payertype", "bd_customer", r);
        Host.click(v, "payeraccount", r);
        assertEquals("请先选择付款方。", last(v, "tip"));
    }

    @Test
    void receipterAccountButtonAndClearing() {
        acct(TestData.company, "6222001", true, false);
        DynamicObject acc = acct(TestData.company, "6222002", false, false);
        acct(org2, "ORG2-1", true, false);
        FormView v = Host.openNew(F);
        // The company is the receipter, so the button lists its two accounts, 6222001 and 6222002,
        // and not org2's ORG2-1.
        Host.click(v, "receipteraccount");
        assertEquals(2, listed(lastShown(v)).size());
        Host.closeShown(v, sel(acc.getPkValue(), null));
        assertEquals("6222002", get(v, "receipteraccount"));
        assertEquals(acc.getPkValue(), get(v, "receipteraccountid"));
        // Clearing the account text empties receipterfinbank and resets the id to 0L.
        Host.setValue(v, "receipteraccount", "");
        assertNull(get(v, "receipterfinbank"));
        assertEquals(0L, get(v, "receipteraccountid"));
        // Clearing the receipter empties its label, and the account button then asks for a
        // receipter.
        Host.setValue(v, "receipter", null);
        assertNull(v.getLabelText("lbreceipterval"));
        Host.click(v, "receipteraccount");
        assertEquals("请先选择收款方。", last(v, "tip"));
    }

    @Test
    void rateChangeAndRowDeleteKeepTotalsInStep() {
        FormView v = Host.openNew(F);
        // One settle row of 150 and tally rows of 100 and 50; rate 2 gives standard amounts 300
        // and 200 and a standard receipt sum of 300.
        Host.setValue(v, "recamount", new BigDecimal("150"), v.getModel().createNewEntryRow("settleentry"));
        Host.setValue(v, "tallyamount", new BigDecimal("100"), v.getModel().createNewEntryRow("tallyentry"));
        Host.setValue(v, "tallyamount", new BigDecimal("50"), v.getModel().createNewEntryRow("tallyentry"));
        Host.setValue(v, "exchangerate", new BigDecimal("2"));
        amt("300", get(v, "standardrecamount", 0));
        amt("200", get(v, "standardtallyamount", 0));
        amt("300", get(v, "standardrecamountsum"));
        // Deleting tally row 0 leaves 50: recamountsum follows the tally rows and becomes 50, the
        // standard sum becomes 100 and the amount label shows ¥100.
        v.getModel().deleteEntryRow("tallyentry", 0);
        amt("50", get(v, "recamountsum"));
        amt("100", get(v, "standardrecamountsum"));
        assertEquals("¥100", v.getLabelText("lbamountval"));
    }

    @Test
    void clearingRateDateTableOrCurrencyIsUndoneAndNewCurrencyDropsAccounts() {
        FormView v = Host.openNew(F);
        Host.setValue(v, "exratedate", TestData.date(2026, 12, 1));
        // Clearing exratedate, exratetable or currencyfield is undone with a tip, and each field
        // keeps its former value.
        Host.setValue(v, "exratedate", null);
        assertEquals(TestData.date(2026, 12, 1), get(v, "exratedate"));
        assertEquals("汇率日期不能清空。", last(v, "tip"));
        Host.setValue(v, "exratetable", null);
        assertEquals(TestData.rateTable.getPkValue(), get(v, "exratetable"));
        assertEquals("汇率表不能清空。", last(v, "tip"));
        Host.setValue(v, "currencyfield", null);
        assertEquals(TestData.cny.getPkValue(), get(v, "currencyfield"));
        assertEquals("币种不允许清空。", last(v, "tip"));
        // With a settle row account and a caventry row present, switching to USD sets the rate to
        // 7.1, removes every caventry row and clears the row account.
        int r = settleRow(v, "payeraccount", "6222");
        v.getModel().createNewEntryRow("caventry");
        Host.setValue(v, "currencyfield", TestData.usd.getPkValue());
        amt("7.1", get(v, "exchangerate"));
        assertEquals(0, v.getModel().getEntryRowCount("caventry"));
        assertNull(get(v, "payeraccount", r));
    }

    @Test
    void copyKeepsBusinessTypeUsableByTheDepartment() throws Exception {
        // Three enabled leaf business items bound to this bill type: one related to the company,
        // one with no department relation, and one related only to org2.
        DynamicObject type = Store.save("er_billtype", "number", F);
        DynamicObject linked = Store.save("bd_businessitem", "name", "部门类型", "enable", true, "isleaf", true);
        DynamicObject free = Store.save("bd_businessitem", "name", "通用类型", "enable", true, "isleaf", true);
        DynamicObject other = Store.save("bd_businessitem", "name", "他部门类型", "enable", true, "isleaf", true);
        for (DynamicObject biz : new DynamicObject[] {linked, free, other}) {
            Store.save("bd_businessitembill", "billtype", type, "businessitem", biz);
        }
        Store.save("bd_busitemreldept", "businessitem", linked, "relorg", TestData.company);
        Store.save("bd_busitemreldept", "businessitem", other, "relorg", org2);
        // Each is saved on a bill and then copied; the copy keeps the type except for the one tied
        // only to org2, where biztype comes back null.
        for (DynamicObject biz : new DynamicObject[] {linked, free, other}) {
            DynamicObject b = bill("A", "biztype", biz);
            Store.save(b);
            Object kept = get(Host.openCopy(F, b.getPkValue()), "biztype");
            assertEquals(biz == other ? null : biz.getPkValue(), kept, biz.getString("name"));
        }
    }

    @Test
    void pickersAreFiltered() {
        DynamicObject biz = Store.save("bd_businessitem", "name", "收款");
        DynamicObject detail = Store.save("bd_expenseitem", "name", "利息", "businessitem", biz);
        Store.save("bd_expenseitem", "name", "房租", "businessitem", Store.save("bd_businessitem", "name", "其他"));
        DynamicObject mine = Store.save("er_payeer", "name", "我的", "creator", TestData.user);
        Store.save("er_payeer", "name", "别人的", "creator", Store.save("bos_user", "name", "王五"));
        DynamicObject c1 = partner("bd_customer", "内部客户", org2);
        partner("bd_customer", "本公司", TestData.company);
        partner("bd_customer", "外部客户", null);
        FormView v = open(bill("A", "requestbilltype", "B"));
        int r = v.getModel().createNewEntryRow("settleentry");
        // The er_payeer picker admits only the record created by the current user.
        assertEquals(List.of(mine.getPkValue()), listed("er_payeer", Host.openPicker(v, "payer", r)).stream()
                .map(DynamicObject::getPkValue).toList());
        // The customer picker admits two of the three customers.
        assertEquals(2, listed("bd_customer", Host.openPicker(v, "customer", r)).size());
        // The substitute picker admits only c1, the internal customer of org2.
        List<DynamicObject> subs = listed("bd_customer", Host.openPicker(v, "substitute"));
        assertEquals(List.of(c1.getPkValue()), subs.stream().map(DynamicObject::getPkValue).toList());
        // Without biztype, the tbiztypedetail picker opens no form, and selecting the tally row
        // gives the business type tip.
        int shown = v.getShownForms().size();
        Host.openPicker(v, "tbiztypedetail", v.getModel().createNewEntryRow("tallyentry"));
        assertEquals(shown, v.getShownForms().size());
        Host.clickRow(v, "tallyentry", 0);
        assertEquals("请先选择“报账业务类型”。", last(v, "tip"));
        Host.setValue(v, "biztype", biz.getPkValue());
        // Once biztype is set, only the expense item that belongs to that business item is listed.
        assertEquals(List.of(detail.getPkValue()), listed("bd_expenseitem", Host.openPicker(v, "tbiztypedetail", 0))
                .stream().map(DynamicObject::getPkValue).toList());
        // Setting dept also sets userdept to the same org.
        Host.setValue(v, "dept", org2.getPkValue());
        assertEquals(org2.getPkValue(), get(v, "userdept"));
    }

    @Test
    void writeOffLimitAndBadSelections() {
        // Three caventry rows with unpaid amounts 400, -50 and -50; the last already has 20
        // written off.
        DynamicObject b = bill("A", "currencyfield", null);
        row(b, "caventry", "cavunpayamount", 400);
        row(b, "caventry", "cavunpayamount", -50);
        row(b, "caventry", "cavunpayamount", -50, "cavpayamount", 20);
        FormView v = open(b);
        // 500 is above the 400 available, so it is reset to 0 with a tip; 400 is accepted
        // afterwards.
        Host.setValue(v, "cavpayamount", new BigDecimal("500"), 0);
        amt("0", get(v, "cavpayamount", 0));
        assertEquals("本次核销金额应小于等于可核销金额。", last(v, "tip"));
        Host.setValue(v, "cavpayamount", new BigDecimal("400"), 0);
        // Row 1 refuses 10 and falls back to 0, while row 2, which started at 20, keeps 30.
        Host.setValue(v, "cavpayamount", new BigDecimal("10"), 1);
        Host.setValue(v, "cavpayamount", new BigDecimal("30"), 2);
        amt("400", get(v, "cavpayamount", 0));
        amt("0", get(v, "cavpayamount", 1));
        amt("30", get(v, "cavpayamount", 2));
        // Without a currency, addrow2 is refused with a tip and opens no form.
        Host.clickItem(v, "addrow2");
        assertEquals("请先选择“币种”。", last(v, "tip"));
        assertTrue(v.getShownForms().isEmpty());
        Host.setValue(v, "currencyfield", TestData.cny.getPkValue());
        Host.clickItem(v, "addrow2");
        Map<String, Object> ret = new HashMap<>();
        // A selection whose key 999 matches no pay bill adds no row and gives the data-error tip.
        ret.put("fr_glreim_paybill", sel(999L, 1L));
        Host.closeShown(v, ret);
        assertEquals(0, v.getModel().getEntryRowCount("caventry"));
        assertEquals("待核销单据存在数据异常，请联系管理员查看日志。其它单据已正常导入。", last(v, "tip"));
    }

    @Test
    void submitRefreshesToolbarByStatus() {
        FormView v = Host.openNew(F);
        // A new bill hides audit and enables delete; after submit, audit shows while delete and
        // unaudit are disabled.
        assertFalse(v.isVisible("bar_audit"));
        assertTrue(v.isEnabled("bar_del"));
        assertTrue(Host.invokeOperation(v, "submit").isSuccess());
        assertTrue(v.isVisible("bar_audit"));
        assertFalse(v.isEnabled("bar_del"));
        assertFalse(v.isEnabled("bar_unaudit"));
    }

    @Test
    void saveChecksWriteOffChangesAndPrecision() {
        // A stored bill already writes off 300 against entry 77 of FK-01.
        DynamicObject d = bill("D");
        row(d, "caventry", "sourcebillno", "FK-01", "sourceentryid", 77L, "cavpayamount", 300);
        Store.save(d);
        // Same entry: paid 1000, stopped 100, this bill 100. Save recomputes the other write-off
        // as 300 and the unpaid amount as 1000 − 100 − 300 = 600, clears this bill's amount to 0
        // and refuses with a tip.
        DynamicObject b = bill("A");
        row(b, "caventry", "sourcebillno", "FK-01", "sourceentryid", 77L, "payamount", 1000, "stoppaymentamount", 100,
                "cavunpayamount", 900, "cavpayamount", 100);
        FormView v = open(b);
        assertFalse(Host.clickItem(v, "bar_save"));
        amt("300", get(v, "ccavamount", 0));
        amt("600", get(v, "cavunpayamount", 0));
        amt("0", get(v, "cavpayamount", 0));
        assertEquals("核销付款金额存在变动，请重新填写本次核销金额。", last(v, "tip"));
        // A header standard sum with 14 integer digits is refused at save.
        Host.setValue(v, "standardrecamountsum", new BigDecimal("12345678901234.50"));
        assertFalse(Host.clickItem(v, "bar_save"));
        assertEquals("记账合计金额（本位币）、记账明细-收款金额（本位币）超出限制。", last(v, "tip"));
        Host.setValue(v, "standardrecamountsum", new BigDecimal("1234567890123.45"));
        v.getModel().createNewEntryRow("settleentry");
        // The row amount is set between beginInit and endInit and checked at save: 14 nines are
        // refused and 13 nines pass.
        v.getModel().beginInit();
        Host.setValue(v, "standardrecamount", new BigDecimal("99999999999999"), 0);
        v.getModel().endInit();
        assertFalse(Host.clickItem(v, "bar_save"));
        assertEquals("结算信息-收款金额（本位币）大小超出限制。", last(v, "tip"));
        Host.setValue(v, "standardrecamount", new BigDecimal("9999999999999"), 0);
        assertTrue(Host.clickItem(v, "bar_save"));
    }

    @Test
    void unauditBlockedByVoucherOrCashAndAllowedOtherwise() {
        DynamicObject b = bill("D");
        // The voucher's sourcebillid is the bill id read from an opened form of the bill.
        Store.save("gl_voucher", "sourcebillid", open(b).getModel().getValue("id"));
        FormView v = Host.openBill(F, b.getPkValue());
        assertFalse(Host.clickItem(v, "bar_unaudit"));
        assertEquals("已生成凭证的单据不能反审核。", last(v, "tip"));
        // A claimed amount of 150 blocks unaudit; a bill without voucher or claim unaudits to A
        // and shows save again.
        v = open(bill("D", "claimamount", 150));
        assertFalse(Host.clickItem(v, "bar_unaudit"));
        assertEquals("已被认领或收款的单据无法反审核。", last(v, "tip"));
        DynamicObject free = bill("D");
        v = open(free);
        assertTrue(Host.clickItem(v, "bar_unaudit"));
        assertEquals("A", Store.get(F, free.getPkValue()).getString("billstatus"));
        assertTrue(v.isVisible("bar_save"));
    }

    @Test
    void traceRefusedOrListedAndSourceBillOpened() {
        Store.save("cas_recbill", "billno", "SKCL-1");
        Store.save("cas_recbill", "billno", "SKCL-2");
        FormView v = open(bill("D", "recbillno", "SKCL-1"));
        // Without a perm_userperm row for the trace item, the button gives an error.
        assertFalse(Host.clickItem(v, "bar_trackdownrb"));
        assertEquals("无“下查收款处理”的权限，请联系管理员。", last(v, "error"));
        Store.save("perm_userperm", "user", TestData.user, "app", "fr", "entity", F, "permitem", "2T15P15SLIWS");
        // A blank number and a number with no cas_recbill each give their own tip.
        String[] tips = {"暂无下游收款处理单。", "下游收款处理不存在或单据号有误，请手动更新下游收款处理单据号。如仍有误，请联系管理员。"};
        String[] nos = {" ", "SKCL-9"};
        for (int i = 0; i < 2; i++) {
            Host.setValue(v, "recbillno", nos[i]);
            assertFalse(Host.clickItem(v, "bar_trackdownrb"));
            assertEquals(tips[i], last(v, "tip"));
        }
        // Numbers separated by a full-width comma are split, so both bills are listed and the
        // custom list plugin is attached.
        Host.setValue(v, "recbillno", "SKCL-1，SKCL-2");
        assertTrue(Host.clickItem(v, "bar_trackdownrb"));
        ListShowParameter lsp = (ListShowParameter) lastShown(v);
        assertEquals("cas_recbill", lsp.getBillFormId());
        assertEquals(2, listed(lsp).size());
        assertTrue(lsp.getCustPlugins().contains(GlreimReceiptBillFormPlugin.CAS_REC_BILL_CUSTOM_LIST_PLUGIN));
        DynamicObject pay = Store.save("fr_glreim_paybill", "billno", "FK-01", "requestbilltype", "B");
        // A resourcebillid pointing to a pay bill of request type B opens fr_salarypay_requestbill
        // when the label is clicked.
        Host.setValue(v, "resourcebillid", pay.getPkValue());
        Host.click(v, "resourcebillnolab");
        assertEquals("fr_salarypay_requestbill", lastShown(v).getFormId());
    }

    @Test
    void pushPayNeedsSavedAuditedBillWithUnpaidAmount() {
        FormView v = Host.openNew(F);
        // An unsaved bill is refused, and a saved bill in status A is refused too.
        assertFalse(Host.invokeOperation(v, "receivepushpay").isSuccess());
        assertEquals(List.of("请先保存单据。"), v.getNotifications("operation"));
        DynamicObject a = bill("A");
        row(a, "settleentry", "unpayamt", 50);
        v = open(a);
        assertFalse(Host.invokeOperation(v, "receivepushpay").isSuccess());
        assertEquals(List.of("只有已审核的收款报账单才能下推付款申请。"), v.getNotifications("operation"));
        // Among the rows, one with 50 unpaid is enough for the push to succeed, even though the
        // other row is at 0.
        DynamicObject d = bill("D");
        row(d, "settleentry", "unpayamt", 0);
        row(d, "settleentry", "unpayamt", 50);
        assertTrue(Host.invokeOperation(open(d), "receivepushpay").isSuccess());
    }
}
