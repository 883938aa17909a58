/* Stand-in for the platform: an image; keeps the url plug-ins set. */
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class Image extends Control {
    private String url;

    public Image(String key, IFormView view) {
        super(key, view);
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
