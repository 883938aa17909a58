/* Stand-in for the platform: base of list plug-ins, with the list events. */
package kd.bos.list.plugin;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.events.BeforeShowBillFormEvent;

public class AbstractListPlugin extends AbstractFormPlugin {
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    }

    public void filterContainerInit(FilterContainerInitArgs args) {
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }

    public void beforeShowBill(BeforeShowBillFormEvent e) {
    }
}
