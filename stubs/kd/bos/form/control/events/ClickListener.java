/* Stand-in for the platform: listener of control clicks (buttons, labels, text-field buttons). */
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
    default void click(EventObject evt) {
    }
}
