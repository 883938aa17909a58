/*
 * Tests the receipt bill list and form through Host. Each test opens the list or a new bill, runs
 * list operations, and inspects the FormShowParameter of the last form the list showed. They check
 * three things: the disableBillType custom parameter reaches bills opened both directly and from
 * the list; a substitute operation passes its requestbilltype into the opened bill's model and
 * locks that field; and a fresh list passes no kind at all.
 */
package kd.fi.fr.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.fi.fr.TestData;

class BillListPluginsTest {
    private static final String LIST = "fr_glreim_recbill_list";

    @BeforeEach
    void setUp() {
        // Runs before each test, so every test starts from the fixtures TestData.setUp builds.
        TestData.setUp();
    }

    private static FormShowParameter lastShown(ListView list) {
        // Treats the final shown form as the one opened by the latest operation. An empty list of
        // shown forms would throw IndexOutOfBoundsException.
        return list.getShownForms().get(list.getShownForms().size() - 1);
    }

    @Test
    void db1_billTypeDisabledOnFormAndOnBillsOpenedFromList() {
        FormView bill = Host.openNew("fr_glreim_recbill");
        assertEquals(Boolean.TRUE, bill.getFormShowParameter().getCustomParam("disableBillType"));
        assertFalse(bill.isEnabled("requestbilltype"));
        assertEquals(Boolean.TRUE, Host.listOpenBill(Host.openList(LIST), null).getCustomParam("disableBillType"));
    }

    @Test
    void ss1_salarySubstitutePassesReceiptKindToOpenedBill() {
        ListView list = Host.openList(LIST);
        assertTrue(Host.invokeOperation(list, "salarysubstitute").isSuccess());
        assertEquals("fr_glreim_recbill", lastShown(list).getFormId());
        assertEquals("B", lastShown(list).getCustomParam("requestbilltype"));
        assertEquals("B", Host.lastShownView(list).getModel().getValue("requestbilltype"));
        assertFalse(Host.lastShownView(list).isEnabled("requestbilltype"));
    }

    @Test
    void receiptKindKeptUntilAnotherSubstituteAndAbsentWithout() {
        ListView list = Host.openList(LIST);
        Host.invokeOperation(list, "fundsubstitute");
        assertEquals("C", lastShown(list).getCustomParam("requestbilltype"));
        assertEquals("C", Host.lastShownView(list).getModel().getValue("requestbilltype"));
        // A plain new operation on the same list still carries C, so the kind lasts until another
        // substitute replaces it. A separately opened list passes none.
        Host.invokeOperation(list, "new");
        assertEquals("C", lastShown(list).getCustomParam("requestbilltype"));
        FormShowParameter plain = Host.listOpenBill(Host.openList(LIST), null);
        assertNull(plain.getCustomParam("requestbilltype"));
        assertEquals(Boolean.TRUE, plain.getCustomParam("disableBillType"));
    }
}
