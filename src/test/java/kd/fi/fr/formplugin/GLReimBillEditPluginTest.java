/*
 * Tests the pay and receipt bill edit form. Each test rebuilds the fixtures, may save extra
 * records through Store or switch the current user, then opens a new, stored or copied bill
 * through Host. It then checks field values, enabled and visible state, date bounds, notifications
 * and page-cache flags. The helpers id, pk and assertRate turn DynamicObject references and
 * BigDecimal rates into comparable values. The tests cover how applier, orgs, currency and rate
 * table are filled from the creator and accounting org, how the form locks when these are missing,
 * and how the rate is looked up again on edits and copies.
 */
package kd.fi.fr.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.fi.fr.TestData;

class GLReimBillEditPluginTest {
    private static final String PAY = "fr_glreim_paybill";
    private static final String REC = "fr_glreim_recbill";

    @BeforeEach
    void setUp() {
        TestData.setUp();
    }

    private static long id(DynamicObject o) {
        return o.getLong("id");
    }

    private static Object pk(FormView v, String key) {
        DynamicObject o = (DynamicObject) v.getModel().getValue(key);
        // Base data fields hold DynamicObject references, so their primary keys are compared, and
        // an empty field maps to null so assertNull can be used.
        return o == null ? null : o.getPkValue();
    }

    private static void assertRate(String expected, FormView v) {
        // compareTo ignores scale, so an expected 7.1 matches 7.10, which BigDecimal.equals would
        // reject.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) v.getModel().getValue("exchangerate")));
    }

    /** A user whose main org is {@code org}, made current. */
    private static void userIn(DynamicObject org) {
        DynamicObject u = Store.save("bos_user", "name", "李四", "phone", "139", "mainorg", org);
        // Only the user's main org varies between callers; the second argument is always the
        // fixture company.
        Host.setUser(id(u), id(TestData.company));
    }

    @Test
    void ge1_newBillShowsApplierAndFillsOrgsFromCreator() {
        // The masking rule keeps the first 3 and last 4 characters of the user phone. The expected
        // label therefore shows 138, four asterisks and 1234.
        Store.save("pc_desensitizerule", "entity", "bos_user", "field", "phone", "scene", "FORM", "keepfront", 3, "keepend", 4);
        FormView v = Host.openNew(REC);
        assertEquals("/img/u01.png", v.getImageUrl("applierpic"));
        assertEquals("张三", v.getLabelText("applierv"));
        assertEquals("138****1234", v.getLabelText("telv"));
        assertEquals(TestData.dept.getPkValue(), pk(v, "dept"));
        assertEquals("会计", v.getModel().getValue("applierpositionv"));
        assertEquals(TestData.company.getPkValue(), pk(v, "company"));
        assertEquals(TestData.company.getPkValue(), pk(v, "accountingorg"));
        assertTrue(v.getNotifications("error").isEmpty());
    }

    @Test
    void ge2_newBillTakesCurrencyAndRateTableFromMainBook() {
        FormView v = Host.openNew(PAY);
        assertEquals(TestData.cny.getPkValue(), pk(v, "localcurrency"));
        assertEquals(TestData.cny.getPkValue(), pk(v, "currencyfield"));
        assertEquals(TestData.rateTable.getPkValue(), pk(v, "exratetable"));
        assertRate("1", v);
    }

    @Test
    void ge3_datesBoundedByTodayAndCurrentPeriodStart() {
        // Captured before opening, so the max date set at open time must fall between this instant
        // and the one taken at the check.
        long before = System.currentTimeMillis();
        FormView v = Host.openNew(PAY);
        for (String f : new String[] {"applydate", "exratedate"}) {
            long max = v.getMaxDate(f).getTime();
            assertTrue(max >= before && max <= System.currentTimeMillis(), f);
        }
        // The minimum tally date must equal the fixture date that the test treats as the start of
        // the current period.
        assertEquals(TestData.date(2026, 12, 1), v.getMinDate("tallydate"));
    }

    @Test
    void ge4_currencyEditLooksUpRate() {
        FormView v = Host.openNew(PAY);
        // The rate date is set before the currency, so the currency edit has a date to match
        // against the rate table.
        Host.setValue(v, "exratedate", TestData.date(2026, 12, 5));
        Host.setValue(v, "currencyfield", id(TestData.usd));
        assertRate("7.1", v);
        // A successful lookup leaves ratetype as the string 0; the miss case in
        // rateLookupMissesAndSkipFlags leaves it null.
        assertEquals("0", v.getModel().getValue("ratetype"));
    }

    @Test
    void ge5_saveLocksAccountingOrg() {
        FormView v = Host.openNew(PAY);
        assertTrue(v.isEnabled("accountingorg"));
        assertTrue(Host.invokeOperation(v, "save").isSuccess());
        assertFalse(v.isEnabled("accountingorg"));
    }

    @Test
    void creatorWithoutMainOrgOrAccountingOrgLocksForm() {
        // A user with no main org gets an error, an empty company and a locked form.
        userIn(null);
        FormView v = Host.openNew(PAY);
        assertTrue(v.getNotifications("error").contains("必须为提单人设置主职位，请到“系统服务云>基础服务>人员”处设置。"));
        assertNull(v.getModel().getValue("company"));
        assertLocked(v);
        // This company org is saved without the functions value that the currency test sets. A
        // department under it yields this org as company but no accounting org, and the form
        // raises a different error.
        DynamicObject plain = Store.save("bos_org", "name", "非核算", "iscompany", true);
        userIn(Store.save("bos_org", "name", "部门", "parent", plain));
        v = Host.openNew(PAY);
        assertTrue(v.getNotifications("error").contains("查找提单人核算组织失败，请先联系管理员授权核算组织数据权限再提单"));
        assertEquals(plain.getPkValue(), pk(v, "company"));
        assertNull(v.getModel().getValue("accountingorg"));
        assertLocked(v);
    }

    /**
     * Locked means the main toolbar is hidden, the alternate toolbar tbmain1 is shown and the
     * content panel is disabled.
     */
    private static void assertLocked(FormView v) {
        assertFalse(v.isVisible("tbmain"));
        assertTrue(v.isVisible("tbmain1"));
        assertFalse(v.isEnabled("contentpanel"));
    }

    @Test
    void openedBillKeepsStoredDeptButFillsEmptyAccountingOrg() {
        // The bill is stored with only a creator. The applier label is still filled, the empty
        // dept stays empty, and the empty accounting org is filled from the creator.
        DynamicObject bill = Store.save(PAY, "billno", "P1", "creator", TestData.user);
        FormView v = Host.openBill(PAY, bill.getPkValue());
        assertEquals("张三", v.getLabelText("applierv"));
        assertNull(v.getModel().getValue("dept"));
        assertEquals(TestData.company.getPkValue(), pk(v, "accountingorg"));
    }

    @Test
    void currencyFallsBackToAccountingSystemElseLocksPanels() {
        // Opening under this org first yields exactly one error. It hides the toolbar and disables
        // the settlement and payment-plan panels but, unlike assertLocked, leaves the content
        // panel enabled; currency and tally min date stay empty.
        DynamicObject org = Store.save("bos_org", "name", "分公司", "iscompany", true, "functions", "10");
        userIn(org);
        FormView v = Host.openNew(PAY);
        assertEquals("[当前核算组织未设定主账簿且本位币为空，请联系管理员设置。]", v.getNotifications("error").toString());
        assertFalse(v.isVisible("tbmain"));
        assertFalse(v.isEnabled("settleinfo"));
        assertFalse(v.isEnabled("paymentplanpanel"));
        assertTrue(v.isEnabled("contentpanel"));
        assertNull(v.getModel().getValue("currencyfield"));
        assertNull(v.getMinDate("tallydate"));
        // An accounting-system record for the org supplies base currency and rate table, so the
        // next open takes USD as both local and transaction currency with no error.
        Store.save("bd_accountingsys_base", "baseacctorg", org, "basecurrrency", TestData.usd, "exratetable", TestData.rateTable);
        v = Host.openNew(PAY);
        assertTrue(v.getNotifications("error").isEmpty());
        assertEquals(TestData.usd.getPkValue(), pk(v, "localcurrency"));
        assertEquals(TestData.usd.getPkValue(), pk(v, "currencyfield"));
        assertEquals(TestData.rateTable.getPkValue(), pk(v, "exratetable"));
        assertTrue(v.isVisible("tbmain") && v.isEnabled("settleinfo"));
    }

    @Test
    void copyRefetchesRateAndFlagsOnlyAChange() {
        // Each pass saves a USD bill with the old rate 7.0 or the current 7.1 for the same date.
        // Copying looks the rate up again and gets 7.1 both times, but sets the copychangedrate
        // flag only when the stored rate differed.
        for (String old : new String[] {"7.0", "7.1"}) {
            DynamicObject bill = Store.save(PAY, "billno", "P" + old, "creator", TestData.user, "accountingorg", TestData.company,
                    "currencyfield", TestData.usd, "localcurrency", TestData.cny, "exratetable", TestData.rateTable,
                    "exchangerate", new BigDecimal(old), "exratedate", TestData.date(2026, 12, 5));
            FormView v = Host.openCopy(PAY, bill.getPkValue());
            assertEquals(TestData.usd.getPkValue(), pk(v, "currencyfield"));
            assertRate("7.1", v);
            assertEquals(old.equals("7.0") ? "true" : null, v.getPageCache().get("copychangedrate"));
        }
    }

    @Test
    void rateLookupMissesAndSkipFlags() {
        FormView v = Host.openNew(PAY);
        Host.setValue(v, "exratedate", TestData.date(2026, 12, 5));
        Host.setValue(v, "currencyfield", id(TestData.usd));
        // This newly saved table has no rates and forbids manual edits. The lookup misses, the
        // rate becomes 0, ratetype is cleared, the rate field is disabled and one confirmation is
        // raised.
        DynamicObject locked = Store.save("bd_exratetable", "name", "锁定表", "forbidmodifyrate", true);
        Host.setValue(v, "exratetable", id(locked));
        assertRate("0", v);
        assertNull(v.getModel().getValue("ratetype"));
        assertFalse(v.isEnabled("exchangerate"));
        assertEquals("[汇率表中未找到对应的汇率，且该汇率表不允许手工修改汇率，请联系管理员维护汇率。]", v.getConfirms().toString());
        // clearExRateTable makes the switch back to the real table skip the lookup, which leaves
        // 0, and the flag is consumed by that change.
        v.getPageCache().put("clearExRateTable", "1");
        Host.setValue(v, "exratetable", id(TestData.rateTable));
        assertRate("0", v);
        assertNull(v.getPageCache().get("clearExRateTable"));
        // clearExRateDate skips the next date change only; the following change looks up 7.1 again
        // and re-enables the rate field.
        v.getPageCache().put("clearExRateDate", "1");
        Host.setValue(v, "exratedate", TestData.date(2026, 12, 6));
        assertRate("0", v);
        Host.setValue(v, "exratedate", TestData.date(2026, 12, 7));
        assertRate("7.1", v);
        assertTrue(v.isEnabled("exchangerate"));
        // With clearCurrencyField set, the rate is still 7.1 after the currency ends on CNY, so
        // the final change did not look it up.
        v.getPageCache().put("clearCurrencyField", "1");
        Host.setValue(v, "currencyfield", id(TestData.cny));
        Host.setValue(v, "currencyfield", id(TestData.usd));
        Host.setValue(v, "currencyfield", id(TestData.cny));
        assertRate("7.1", v);
    }
}
