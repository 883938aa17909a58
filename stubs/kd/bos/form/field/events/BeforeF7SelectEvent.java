/* Stand-in for the platform: before a basedata picker opens; listeners add filters or cancel. */
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BeforeF7SelectEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final int row;
    private final ListShowParameter formShowParameter;
    private final List<QFilter> customQFilters = new ArrayList<>();
    private boolean cancel;

    public BeforeF7SelectEvent(Object source, int row, ListShowParameter formShowParameter) {
        super(source);
        this.row = row;
        this.formShowParameter = formShowParameter;
    }

    public int getRow() {
        return row;
    }

    public ListShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
