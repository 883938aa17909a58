/*
 * Before a bill opens from this list, sets the disableBillType custom parameter to true on its
 * show parameter.
 */
package kd.fi.fr.formplugin;

import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;

public class DisableBillTypeListPlugin extends AbstractListPlugin {

	@Override
	public void beforeShowBill(BeforeShowBillFormEvent event) {
		event.getParameter().setCustomParam("disableBillType", true);
	}
}
