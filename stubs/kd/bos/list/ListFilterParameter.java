/* Stand-in for the platform: the filters a shown list starts with. */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {
    private QFilter filter;
    private List<QFilter> qFilters = new ArrayList<>();

    public ListFilterParameter() {
    }

    public ListFilterParameter(QFilter filter) {
        this.filter = filter;
    }

    public QFilter getFilter() {
        return filter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }
}
