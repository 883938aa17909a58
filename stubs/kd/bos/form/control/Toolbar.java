/* Stand-in for the platform: a toolbar (its items fire beforeItemClick and itemClick). */
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class Toolbar extends Control {
    public Toolbar(String key, IFormView view) {
        super(key, view);
    }
}
