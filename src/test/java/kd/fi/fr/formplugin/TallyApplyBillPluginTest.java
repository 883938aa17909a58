/*
 * Tests the tally apply bill form. It checks the business-type and detail pickers filtered by org
 * and department, and entry rows added, copied and deleted through the toolbar. It also checks the
 * exchange rate looked up per row currency and rate table, the standard amounts, total and label
 * derived from it, and defaults taken from the applier and main book. Last come the status guards
 * on reversal, anti-audit, save and submit. bill stores a ready-made bill whose rows are given as
 * currency, amount and rate; newWithRow gives a new bill with one row; pk and eq read reference
 * and numeric values back from the model.
 */
package kd.fi.fr.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.host.Host;
import kd.bos.host.Metadata;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.fi.fr.TestData;

class TallyApplyBillPluginTest {
    private static final String F = "ssc_tallyapplybill";
    private static final String E = "tallyentryentity";
    /**
     * The tip shown whenever a row action needs a business type that has not been chosen.
     */
    private static final String NO_TYPE = "请先选择“报账业务类型”。";

    @BeforeEach
    void setUp() {
        TestData.setUp();
    }

    private static Object pk(FormView v, String key, int row) {
        // A negative row reads a header field, so pk(v, "dept", -1) reads the header dept.
        Object o = row < 0 ? v.getModel().getValue(key) : v.getModel().getValue(key, row);
        return o == null ? null : ((DynamicObject) o).getPkValue();
    }

    private static void eq(String expected, Object actual) {
        assertNotNull(actual, expected);
        // Both sides go through BigDecimal via toString, so any numeric type matches and scale is
        // ignored. The assertNotNull first makes a null value fail with the expected value as its
        // message.
        assertEquals(0, new BigDecimal(expected).compareTo(new BigDecimal(actual.toString())), expected + " <> " + actual);
    }

    /**
     * Rate table ERT02 gives USD to CNY at 7.2. When forbid is true, rows using it have the rate
     * field disabled, as missingRateClearsRateAndConfirmsByTable shows.
     */
    private static DynamicObject rateTable(boolean forbid) {
        DynamicObject t = Store.save("bd_exratetable", "number", "ERT02", "forbidmodifyrate", forbid);
        Store.save("bd_exrate_tree", "exctable", t, "orgcur", TestData.usd, "cur", TestData.cny, "excval", new BigDecimal("7.2"));
        return t;
    }

    /** A stored bill of the company; rows of currency, amount and rate. */
    private static DynamicObject bill(String status, Object... rows) {
        DynamicObject b = Metadata.newObject(F);
        for (Object[] kv : new Object[][] {{"billno", "T001"}, {"billstatus", status}, {"requestbilltype", "A"},
                {"creator", TestData.user}, {"dept", TestData.dept}, {"company", TestData.company},
                {"tallycompany", TestData.company}, {"orgcurrency", TestData.cny}}) {
            b.set((String) kv[0], kv[1]);
        }
        BigDecimal total = BigDecimal.ZERO;
        // Rows come as triples of currency, amount and rate, and the standard amount is amount
        // times rate. For example, usd, "100", "7.1" stores 710 and a total of 710. Each row also
        // gets an offset amount of 5. A trailing incomplete triple fails on the index.
        for (int i = 0; i < rows.length; i += 3) {
            DynamicObject r = b.getDynamicObjectCollection(E).addNew();
            BigDecimal amount = new BigDecimal(rows[i + 1].toString());
            BigDecimal std = amount.multiply(new BigDecimal(rows[i + 2].toString()));
            r.set("entrycurrency", rows[i]);
            r.set("exratetable", TestData.rateTable);
            r.set("exratedate", TestData.date(2026, 12, 5));
            r.set("tallyamount", amount);
            r.set("exchangerate", new BigDecimal(rows[i + 2].toString()));
            r.set("standardtallyamount", std);
            r.set("offsetamount", new BigDecimal("5"));
            total = total.add(std);
        }
        b.set("tallyamounttotal", total);
        return Store.save(b);
    }

    private static FormView open(DynamicObject bill) {
        return Host.openBill(F, bill.getPkValue());
    }

    private static List<Object> ids(String entity, List<QFilter> filters) {
        return Store.load(entity, filters.toArray(new QFilter[0])).stream().map(DynamicObject::getPkValue)
                .collect(Collectors.toList());
    }

    /** A new bill with one row (added through the entry toolbar), rate date in the current period. */
    private static FormView newWithRow() {
        FormView v = Host.openNew(F);
        // The row comes from the entry toolbar so that its defaults are filled as a user would get
        // them, and its rate date is set to a known value.
        assertTrue(Host.clickItem(v, "addloancheck"));
        Host.setValue(v, "exratedate", TestData.date(2026, 12, 5), 0);
        return v;
    }

    @Test
    void ta1_businessTypeAndDetailPickersFilteredByOrgAndDept() {
        // The bill type is numbered after this form; business items are offered only when linked
        // to it through bd_businessitembill.
        DynamicObject billType = Store.save("er_billtype", "number", F);
        DynamicObject other = Store.save("bos_org", "number", "C02");
        DynamicObject mine = Store.save("bd_businessitem", "number", "B1", "enable", true, "isleaf", true, "createorg", TestData.company);
        DynamicObject foreign = Store.save("bd_businessitem", "number", "B2", "enable", true, "isleaf", true, "createorg", other);
        DynamicObject otherDept = Store.save("bd_businessitem", "number", "B3", "enable", true, "isleaf", true);
        for (DynamicObject item : new DynamicObject[] {mine, foreign, otherDept}) {
            Store.save("bd_businessitembill", "businessitem", item, "billtype", billType);
        }
        // B3 is tied by department relation to the other org, and B2 is created by it, so only B1
        // remains. The detail picker then lists only expense items of the chosen B1.
        Store.save("bd_busitemreldept", "businessitem", otherDept, "relorg", other);
        DynamicObject detail = Store.save("bd_expenseitem", "number", "X1", "businessitem", mine);
        Store.save("bd_expenseitem", "number", "X2", "businessitem", foreign);

        FormView v = newWithRow();
        assertEquals(List.of(mine.getPkValue()), ids("bd_businessitem", Host.openPicker(v, "mainbiztype")));
        Host.setValue(v, "mainbiztype", mine.getPkValue());
        assertEquals(List.of(detail.getPkValue()), ids("bd_expenseitem", Host.openPicker(v, "bizdetailtype", 0)));
    }

    @Test
    void ta2_entryToolbarAddsCopiesAndDeletesRows() {
        FormView v = newWithRow();
        assertEquals(TestData.cny.getPkValue(), pk(v, "entrycurrency", 0));
        assertEquals(TestData.rateTable.getPkValue(), pk(v, "exratetable", 0));
        Host.setValue(v, "tallyamount", new BigDecimal("100"), 0);
        // copyentry duplicates row 0 with its amount, giving a total of 200; deleting a row brings
        // the total back to 100.
        Host.clickItem(v, "copyentry");
        assertEquals(2, v.getModel().getEntryRowCount(E));
        eq("200", v.getModel().getValue("tallyamounttotal"));
        Host.clickItem(v, "deleteloancheck");
        assertEquals(1, v.getModel().getEntryRowCount(E));
        eq("100", v.getModel().getValue("tallyamounttotal"));
    }

    @Test
    void ta3_switchApplierFillsCompanyDeptPositionAndAccountingOrg() {
        DynamicObject company2 = Store.save("bos_org", "number", "C02", "name", "分公司", "iscompany", true, "functions", "10");
        DynamicObject dept2 = Store.save("bos_org", "number", "D02", "parent", company2);
        DynamicObject user2 = Store.save("bos_user", "name", "李四", "phone", "139", "mainorg", dept2, "mainjob", "出纳");
        FormView v = Host.openNew(F);
        // A business type is set first so that the test can show it is cleared when the applier
        // changes.
        Host.setValue(v, "mainbiztype", Store.save("bd_businessitem", "number", "B1").getPkValue());
        Host.click(v, "changeapplier");
        assertEquals("bos_user", ((ListShowParameter) v.getShownForms().get(0)).getBillFormId());
        Host.closeShown(v, new ListSelectedRowCollection(List.of(new ListSelectedRow(user2.getPkValue()))));
        assertEquals(user2.getPkValue(), pk(v, "creator", -1));
        assertEquals(dept2.getPkValue(), pk(v, "dept", -1));
        assertEquals("出纳", v.getModel().getValue("position"));
        assertEquals(company2.getPkValue(), pk(v, "company", -1));
        assertEquals(company2.getPkValue(), pk(v, "tallycompany", -1));
        assertNull(v.getModel().getValue("mainbiztype"));
        assertEquals("李四", v.getLabelText("applierv"));
    }

    @Test
    void ta4_reversalAntiAuditAndOversizedSaveBlocked() {
        // A bill in status A cannot be reversed.
        FormView draft = open(bill("A", TestData.cny, "100", "1"));
        assertFalse(Host.clickItem(draft, "reversal"));
        assertEquals(List.of("已审核且已生成凭证的总账记账单才可以冲销。"), draft.getNotifications("tip"));

        DynamicObject audited = bill("D", TestData.cny, "100", "1");
        // A gl_voucher whose sourcebillid is this bill marks it as having a voucher, so anti-audit
        // is refused and the stored status stays D.
        Store.save("gl_voucher", "sourcebillid", audited.getPkValue());
        FormView v = open(audited);
        assertFalse(Host.clickItem(v, "antiaudit"));
        assertEquals(List.of("已生成凭证的单据不能反审核。"), v.getNotifications("tip"));
        assertEquals("D", Store.get(F, audited.getPkValue()).getString("billstatus"));

        // An amount with 14 integer digits blocks the save with one tip; 13 digits save, as
        // statusGuardsLetAuditedVoucheredBillReverseAndThirteenDigitsSave shows.
        FormView big = open(bill("A", TestData.cny, "12345678901234.56", "1"));
        assertFalse(Host.clickItem(big, "bar_save"));
        assertEquals(1, big.getNotifications("tip").size());
    }

    @Test
    void ta5_rowClickWithoutBusinessTypeShowsTip() {
        FormView v = newWithRow();
        Host.clickRow(v, E, 0);
        assertEquals(List.of(NO_TYPE), v.getNotifications("tip"));
    }

    @Test
    void ta6_rowCurrencyGivesRateStandardAmountTotalAndLabel() {
        FormView v = newWithRow();
        Host.setValue(v, "tallyamount", new BigDecimal("100"), 0);
        Host.setValue(v, "entrycurrency", TestData.usd.getPkValue(), 0);
        // With USD the row rate becomes 7.1, so 100 × 7.1 gives 710 as both the row's standard
        // amount and the total, and the label shows it as ¥710.00.
        eq("7.1", v.getModel().getValue("exchangerate", 0));
        eq("710", v.getModel().getValue("standardtallyamount", 0));
        eq("710", v.getModel().getValue("tallyamounttotal"));
        assertEquals("¥710.00", v.getLabelText("lbamountval"));
        Host.clickItem(v, "addloancheck");
        // Clearing the currency is refused and row 0 keeps USD, while the newly added row 1
        // defaults to CNY.
        Host.setValue(v, "entrycurrency", null, 0);
        assertEquals(TestData.usd.getPkValue(), pk(v, "entrycurrency", 0));
        assertEquals(TestData.cny.getPkValue(), pk(v, "entrycurrency", 1));
        assertEquals(List.of("币种不允许清空。"), v.getNotifications("tip"));
    }

    @Test
    void ta7_openShowsLabelsToolbarByStatusAndTallyDateBound() {
        FormView v = open(bill("D", TestData.usd, "100", "7.1"));
        assertEquals("¥710.00", v.getLabelText("lbamountval"));
        assertEquals("张三", v.getLabelText("applierv"));
        assertFalse(v.isVisible("bar_save"));
        assertTrue(v.isVisible("reversal"));
        assertFalse(v.isVisible("changeapplier"));
        // The earliest tallydate allowed is set from the current period when the bill opens.
        assertEquals(TestData.date(2026, 12, 1), v.getMinDate("tallydate"));
    }

    @Test
    void ta8_newBillDefaultsFromApplierAndMainBook() {
        FormView v = Host.openNew(F);
        assertEquals(TestData.dept.getPkValue(), pk(v, "dept", -1));
        assertEquals(TestData.company.getPkValue(), pk(v, "company", -1));
        assertEquals(TestData.company.getPkValue(), pk(v, "tallycompany", -1));
        assertEquals("会计", v.getModel().getValue("position"));
        assertEquals(TestData.cny.getPkValue(), pk(v, "orgcurrency", -1));
        // The default rate table id is kept in the page cache as a string.
        assertEquals(String.valueOf(TestData.rateTable.getPkValue()), v.getPageCache().get("exratetableid"));
        assertEquals("张三", v.getLabelText("applierv"));
        assertFalse(v.isVisible("discard"));
        assertTrue(v.getNotifications().isEmpty());
    }

    @Test
    void newBillWithoutMainOrgOrAccountingOrgOpensLockedWithError() {
        Host.setUser(Store.save("bos_user", "name", "无职位").getLong("id"), TestData.company.getLong("id"));
        FormView noOrg = Host.openNew(F);
        assertEquals(List.of("必须为提单人设置主职位，请到“系统服务云>基础服务>人员”处设置。"), noOrg.getNotifications("error"));
        assertFalse(noOrg.isEnabled("contentpanelflex"));
        DynamicObject dept = Store.save("bos_org", "number", "D09", "parent", Store.save("bos_org", "number", "C09"));
        Host.setUser(Store.save("bos_user", "name", "无核算", "mainorg", dept).getLong("id"), TestData.company.getLong("id"));
        FormView noAccounting = Host.openNew(F);
        assertEquals(List.of("查找提单人所属核算组织失败，请设置所在部门或者上级部门为核算组织。"), noAccounting.getNotifications("error"));
        // The second error locks advconap3 as well.
        assertFalse(noAccounting.isEnabled("advconap3"));
    }

    @Test
    void ta9_afterSubmitToolbarRefreshedAndTallyCompanyLocked() {
        FormView v = newWithRow();
        assertTrue(Host.clickItem(v, "bar_submit"));
        // Submitting stores status B and then switches the toolbar and locks tallycompany without
        // reopening the form.
        assertEquals("B", Store.all(F).get(0).getString("billstatus"));
        assertFalse(v.isEnabled("tallycompany"));
        assertFalse(v.isVisible("bar_submit"));
        assertTrue(v.isVisible("unsubmit"));
        assertFalse(v.isVisible("changeapplier"));
    }

    @Test
    void ta10_addedRowRateEnabledByItsRateTable() {
        FormView v = newWithRow();
        Host.setValue(v, "exratetable", rateTable(true).getPkValue(), 0);
        // The copied row uses the forbidding table, so its rate stays disabled.
        Host.clickItem(v, "copyentry");
        assertFalse(v.isEnabled("exchangerate", 1));
    }

    @Test
    void ta11_copyFetchesRatesAgainAndRecomputesAmounts() {
        DynamicObject src = bill("D", TestData.usd, "100", "7.0");
        // A copy looks up the rate again, giving 7.1 in place of the source's 7.0, and recomputes
        // 710. It resets unoffsetamount to the tally amount of 100 and the offset to 0 from the
        // stored 5, and sets reversalmark to "1".
        FormView v = Host.openCopy(F, src.getPkValue());
        eq("7.1", v.getModel().getValue("exchangerate", 0));
        eq("710", v.getModel().getValue("standardtallyamount", 0));
        eq("710", v.getModel().getValue("tallyamounttotal"));
        eq("100", v.getModel().getValue("unoffsetamount", 0));
        eq("0", v.getModel().getValue("offsetamount", 0));
        assertEquals("1", v.getModel().getValue("reversalmark"));
        assertEquals("A", v.getModel().getValue("requestbilltype"));
    }

    @Test
    void missingRateClearsRateAndConfirmsByTable() {
        DynamicObject eur = Store.save("bd_currency", "number", "EUR", "sign", "€", "amtprecision", 2);
        FormView v = newWithRow();
        Host.setValue(v, "tallyamount", new BigDecimal("100"), 0);
        Host.setValue(v, "entrycurrency", TestData.usd.getPkValue(), 0);
        // No table has an EUR rate, so the rate becomes 0, ratetype is cleared and the total drops
        // to 0. A confirm asks for manual entry and the rate field stays enabled.
        Host.setValue(v, "entrycurrency", eur.getPkValue(), 0);
        eq("0", v.getModel().getValue("exchangerate", 0));
        assertNull(v.getModel().getValue("ratetype", 0));
        eq("0", v.getModel().getValue("tallyamounttotal"));
        assertTrue(v.getConfirms().get(0).contains("请手工录入汇率"));
        assertTrue(v.isEnabled("exchangerate", 0));

        // Switching to ERT02, which forbids manual rates, disables the field with its own confirm;
        // USD then takes ERT02's 7.2, giving a total of 720.
        Host.setValue(v, "exratetable", rateTable(true).getPkValue(), 0);
        assertTrue(v.getConfirms().get(1).contains("不允许手工修改汇率"));
        assertFalse(v.isEnabled("exchangerate", 0));
        Host.setValue(v, "entrycurrency", TestData.usd.getPkValue(), 0);
        eq("7.2", v.getModel().getValue("exchangerate", 0));
        eq("720", v.getModel().getValue("tallyamounttotal"));
    }

    @Test
    void rateTimesAmountSumsRowsAndLabelRoundsHalfUp() {
        FormView v = newWithRow();
        // 33.33 × 7.1 = 236.643 on row 0. Row 1 stays CNY at rate 1, adding 10.002 for a total of
        // 246.645, which the label rounds half up to ¥246.65.
        Host.setValue(v, "tallyamount", new BigDecimal("33.33"), 0);
        Host.setValue(v, "entrycurrency", TestData.usd.getPkValue(), 0);
        Host.clickItem(v, "addloancheck");
        Host.setValue(v, "tallyamount", new BigDecimal("10.002"), 1);
        eq("236.643", v.getModel().getValue("standardtallyamount", 0));
        eq("246.645", v.getModel().getValue("tallyamounttotal"));
        assertEquals("¥246.65", v.getLabelText("lbamountval"));
    }

    @Test
    void copyTruncatesShownRateAndLeavesRowsWithoutRateOutOfTotal() {
        DynamicObject eur = Store.save("bd_currency", "number", "EUR");
        // Every stored rate becomes 7.1234 with precision 2. The copied USD row shows 7.12 but
        // computes 100 × 7.1234 = 712.34 from the full rate. The EUR row finds no rate, so it gets
        // 0 and adds nothing to the total.
        Store.all("bd_exrate_tree").forEach(r -> {
            r.set("excval", new BigDecimal("7.1234"));
            r.set("precision", 2);
            Store.save(r);
        });
        FormView v = Host.openCopy(F, bill("A", TestData.usd, "100", "7", eur, "50", "8").getPkValue());
        eq("7.12", v.getModel().getValue("exchangerate", 0));
        eq("712.34", v.getModel().getValue("standardtallyamount", 0));
        eq("0", v.getModel().getValue("exchangerate", 1));
        eq("0", v.getModel().getValue("standardtallyamount", 1));
        eq("712.34", v.getModel().getValue("tallyamounttotal"));
    }

    @Test
    void statusGuardsLetAuditedVoucheredBillReverseAndThirteenDigitsSave() {
        DynamicObject audited = bill("D", TestData.cny, "100", "1");
        Store.save("gl_voucher", "sourcebillid", audited.getPkValue());
        assertTrue(Host.clickItem(open(audited), "reversal"));

        BillShowParameter p = new BillShowParameter();
        p.setFormId(F);
        p.setPkId(bill("D", TestData.cny, "100", "1").getPkValue());
        p.setStatus(OperationStatus.EDIT);
        // The requestbilltype custom parameter makes the reversal guard use the salary accrual
        // bill's wording.
        p.setCustomParam("requestbilltype", "[\"B\",\"D\"]");
        FormView salary = Host.open(p);
        assertFalse(Host.clickItem(salary, "reversal"));
        assertEquals(List.of("已审核且已生成凭证的薪酬计提报账单才可以冲销。"), salary.getNotifications("tip"));

        assertTrue(Host.clickItem(open(bill("A", TestData.cny, "1234567890123.45", "1")), "bar_save"));
    }

    @Test
    void rowClickAndDetailPickerNeedBusinessType() {
        FormView v = newWithRow();
        Host.openPicker(v, "bizdetailtype", 0);
        assertEquals(List.of(NO_TYPE), v.getNotifications("tip"));
        assertTrue(v.getShownForms().isEmpty());
        Host.setValue(v, "mainbiztype", Store.save("bd_businessitem", "number", "B1").getPkValue());
        Host.clickRow(v, E, 0);
        assertEquals(1, v.getNotifications("tip").size());
    }

    @Test
    void orgCurrencyFallsBackToAccountingSystemElseError() {
        // With every account book deleted, both a new bill and a copy report the same error and
        // leave orgcurrency empty.
        Store.all("gl_accountbook").forEach(b -> Store.delete("gl_accountbook", b.getPkValue()));
        FormView none = Host.openNew(F);
        assertEquals("当前核算组织未设定主账簿且本位币为空，请联系管理员设置。", none.getNotifications("error").get(0));
        assertNull(none.getModel().getValue("orgcurrency"));
        FormView copy = Host.openCopy(F, bill("D", TestData.usd, "100", "7.0").getPkValue());
        assertEquals(none.getNotifications("error"), copy.getNotifications("error"));

        // An accounting system base for the company then supplies USD as orgcurrency, with no
        // notification.
        Store.save("bd_accountingsys_base", "baseacctorg", TestData.company, "basecurrrency", TestData.usd,
                "exratetable", TestData.rateTable);
        FormView v = Host.openNew(F);
        assertEquals(TestData.usd.getPkValue(), pk(v, "orgcurrency", -1));
        assertTrue(v.getNotifications().isEmpty());
    }
}
