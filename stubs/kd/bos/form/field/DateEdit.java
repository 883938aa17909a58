/* Stand-in for the platform: a date field; keeps the min and max dates plug-ins set. */
package kd.bos.form.field;

import java.util.Date;

import kd.bos.form.IFormView;

public class DateEdit extends TextEdit {
    private Date minDate;
    private Date maxDate;

    public DateEdit(String key, IFormView view) {
        super(key, view);
    }

    public Date getMinDate() {
        return minDate;
    }

    public void setMinDate(Date minDate) {
        this.minDate = minDate;
    }

    public Date getMaxDate() {
        return maxDate;
    }

    public void setMaxDate(Date maxDate) {
        this.maxDate = maxDate;
    }
}
