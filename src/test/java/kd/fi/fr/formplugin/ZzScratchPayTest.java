package kd.fi.fr.formplugin;
import org.junit.jupiter.api.Test;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.fi.fr.TestData;
class ZzScratchPayTest {
    @Test void t() {
        TestData.setUp();
        FormView v = Host.openNew("fr_glreim_paybill");
        System.out.println("N=" + v.getNotifications() + " cur=" + v.getModel().getValue("currencyfield") + " org=" + v.getModel().getValue("accountingorg")+ " payer=" + v.getModel().getValue("payer") + " en=" + v.isEnabled("payeeaccount"));
    }
}
