/* Stand-in for the platform: a label; keeps the text plug-ins set. */
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class Label extends Control {
    private String text;

    public Label(String key, IFormView view) {
        super(key, view);
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
