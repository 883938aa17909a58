/* Stand-in for the platform: a text (or number) field; its button click goes to the button-click listeners. */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

public class TextEdit extends FieldEdit {
    private final List<ClickListener> buttonClickListeners = new ArrayList<>();

    public TextEdit(String key, IFormView view) {
        super(key, view);
    }

    public void addButtonClickListener(ClickListener listener) {
        if (!buttonClickListeners.contains(listener)) {
            buttonClickListeners.add(listener);
        }
    }

    /** A user click on the field's button (or on the field when it has plain click listeners). */
    @Override
    public void fireClick() {
        EventObject evt = new EventObject(this);
        List<ClickListener> all = new ArrayList<>(buttonClickListeners);
        for (ClickListener l : getClickListeners()) {
            if (!all.contains(l)) {
                all.add(l);
            }
        }
        for (ClickListener listener : all) {
            listener.click(evt);
        }
    }
}
