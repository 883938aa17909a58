/* Stand-in for the platform: a text in the current language (one language here). */
package kd.bos.dataentity.entity;

import java.io.Serializable;

public class LocaleString implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value == null ? "" : value;
    }
}
