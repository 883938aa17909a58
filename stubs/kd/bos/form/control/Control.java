/* Stand-in for the platform: a control of a form view, known by its key; keeps its click listeners. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

public class Control {
    protected final String key;
    protected final IFormView view;
    private final List<ClickListener> clickListeners = new ArrayList<>();

    public Control(String key, IFormView view) {
        this.key = key;
        this.view = view;
    }

    public String getKey() {
        return key;
    }

    public IFormView getView() {
        return view;
    }

    public void addClickListener(ClickListener listener) {
        if (!clickListeners.contains(listener)) {
            clickListeners.add(listener);
        }
    }

    public List<ClickListener> getClickListeners() {
        return clickListeners;
    }

    /** The control shows or hides itself (the first argument, a row or entry key, is not used here). */
    public void setVisible(String unused, boolean visible) {
        view.setVisible(visible, key);
    }

    /** A user click: the registered click listeners get click() with this control as source. */
    public void fireClick() {
        EventObject evt = new EventObject(this);
        for (ClickListener listener : new ArrayList<>(clickListeners)) {
            listener.click(evt);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + key + "]";
    }
}
