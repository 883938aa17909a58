/*
 * Sets the disableBillType custom parameter to true on the form's show parameter before the form
 * opens.
 */
package kd.fi.fr.formplugin;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class DisableBillTypePlugin extends AbstractFormPlugin {

	@Override
	public void preOpenForm(PreOpenFormEventArgs args) {
		args.getFormShowParameter().setCustomParam("disableBillType", true);
	}
}
