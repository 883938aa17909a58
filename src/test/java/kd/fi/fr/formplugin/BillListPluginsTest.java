package kd.fi.fr.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.mvc.list.ListView;
import kd.fi.fr.TestData;

class BillListPluginsTest {
    private static final String LIST = "fr_glreim_recbill_list";

    @BeforeEach
    void setUp() {
        TestData.setUp();
    }

    private static FormShowParameter lastShown(ListView list) {
        return list.getShownForms().get(list.getShownForms().size() - 1);
    }

    @Test
    void db1_billTypeDisabledOnFormAndOnBillsOpenedFromList() {
        assertEquals(Boolean.TRUE, Host.openNew("fr_glreim_recbill").getFormShowParameter().getCustomParam("disableBillType"));
        assertEquals(Boolean.TRUE, Host.listOpenBill(Host.openList(LIST), null).getCustomParam("disableBillType"));
    }

    @Test
    void ss1_salarySubstitutePassesReceiptKindToOpenedBill() {
        ListView list = Host.openList(LIST);
        assertTrue(Host.invokeOperation(list, "salarysubstitute").isSuccess());
        assertEquals("fr_glreim_recbill", lastShown(list).getFormId());
        assertEquals("B", lastShown(list).getCustomParam("requestbilltype"));
        assertNotNull(Host.lastShownView(list));
    }

    @Test
    void receiptKindKeptUntilAnotherSubstituteAndAbsentWithout() {
        ListView list = Host.openList(LIST);
        Host.invokeOperation(list, "fundsubstitute");
        assertEquals("C", lastShown(list).getCustomParam("requestbilltype"));
        Host.invokeOperation(list, "new");
        assertEquals("C", lastShown(list).getCustomParam("requestbilltype"));
        FormShowParameter plain = Host.listOpenBill(Host.openList(LIST), null);
        assertNull(plain.getCustomParam("requestbilltype"));
        assertEquals(Boolean.TRUE, plain.getCustomParam("disableBillType"));
    }
}
