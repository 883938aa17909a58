/* Stand-in for the platform: the view of a bill form (a form view with its operation status). */
package kd.bos.mvc.bill;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.host.Metadata;
import kd.bos.mvc.form.FormView;

public class BillView extends FormView {
    public BillView(Metadata.Form form, FormShowParameter showParameter, IFormView parentView) {
        super(form, showParameter, parentView);
    }

    @Override
    protected boolean storesData() {
        return true;
    }
}
