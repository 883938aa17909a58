/* Stand-in for the platform: the editor of a field. */
package kd.bos.form.field;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    public FieldEdit(String key, IFormView view) {
        super(key, view);
    }
}
