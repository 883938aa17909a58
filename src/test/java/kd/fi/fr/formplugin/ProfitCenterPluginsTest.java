/*
 * Checks that the profit-center fields on the receipt bill, the pay bill, the manual tally bill
 * and its template are shown only when the company's profit-center setting is enabled and the form
 * has a company to check it against. Each test starts from the shared TestData, writes the setting
 * with enable, and only then opens a form. The test reads field visibility from that form, and for
 * the pay bill reads it again after a flag changes. openWithTallyCompany stores a bill that
 * carries the test company as tally company, because the tally forms look up the setting through
 * that field.
 */
package kd.fi.fr.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.fi.fr.TestData;

class ProfitCenterPluginsTest {
    @BeforeEach
    void setUp() {
        TestData.setUp();
    }

    /**
     * Stores the setting for the test company. It has to run before a form is opened, because
     * every assertion reads a form opened after it.
     */
    private static void enable(boolean on) {
        Store.save("bd_profitcentersetting", "org", TestData.company, "enable", on);
    }

    private static FormView openWithTallyCompany(String form) {
        DynamicObject bill = Store.save(form, "creator", TestData.user, "tallycompany", TestData.company);
        return Host.openBill(form, bill.getPkValue());
    }

    /**
     * The key is passed as the assertion message, so a failure names the field whose visibility
     * was wrong.
     */
    private static void assertShown(FormView v, boolean shown, String... keys) {
        for (String k : keys) {
            assertEquals(shown, v.isVisible(k), k);
        }
    }

    @Test
    void rp1_receiptBillShowsProfitCentersWhenOrgHasThem() {
        enable(true);
        assertShown(Host.openNew("fr_glreim_recbill"), true, "profitcenter", "cprofitcenter");
    }

    @Test
    void pp1_payBillProfitCentersFollowMultiPayeeFlag() {
        enable(true);
        FormView v = Host.openNew("fr_glreim_paybill");
        assertShown(v, true, "cprofitcenter", "detailprofitcenter", "detailcprofitcenter");
        assertShown(v, false, "paymentcprofitcenter");
        // Setting ismultipayee swaps which company profit center is shown: the header
        // cprofitcenter is hidden and paymentcprofitcenter is shown.
        Host.setValue(v, "ismultipayee", true);
        assertShown(v, true, "paymentcprofitcenter");
        assertShown(v, false, "cprofitcenter");
    }

    @Test
    void mp1_manualTallyBillShowsProfitCentersByTallyCompany() {
        enable(true);
        assertShown(openWithTallyCompany("fr_manualtallybill"), true, "profitcenter", "cprofitcenter");
    }

    @Test
    void mtp1_templateShowsProfitCentersByTallyCompany() {
        enable(true);
        assertShown(openWithTallyCompany("fr_manualtally_tpl"), true, "profitcenter", "cprofitcenter");
    }

    @Test
    void disabledSettingOrNoCompanyHidesProfitCenters() {
        enable(false);
        assertShown(Host.openNew("fr_glreim_recbill"), false, "profitcenter", "cprofitcenter");
        FormView pay = Host.openNew("fr_glreim_paybill");
        assertShown(pay, false, "cprofitcenter", "detailprofitcenter", "detailcprofitcenter", "paymentcprofitcenter");
        Host.setValue(pay, "ismultipayee", true);
        assertShown(pay, false, "cprofitcenter", "paymentcprofitcenter");
        assertShown(openWithTallyCompany("fr_manualtallybill"), false, "profitcenter", "cprofitcenter");
        // Enabling the setting is not enough on its own: new manual tally bills and templates
        // opened with no tally company still keep both fields hidden.
        enable(true);
        assertShown(Host.openNew("fr_manualtallybill"), false, "profitcenter", "cprofitcenter");
        assertShown(Host.openNew("fr_manualtally_tpl"), false, "profitcenter", "cprofitcenter");
    }
}
