/* Stand-in for the platform: supplies a list's rows, read from the store records of the listed entity. */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Metadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ListDataProvider {
    private String entityName;
    private Metadata.Form listForm;
    private List<QFilter> filters = new ArrayList<>();

    /** Set by the list view before the rows are read. */
    void bind(String entityName, Metadata.Form listForm, List<QFilter> filters) {
        this.entityName = entityName;
        this.listForm = listForm;
        this.filters = filters;
    }

    /**
     * The records of the listed entity that pass the list's filters, from {@code start}, at most
     * {@code limit}. Rows are typed by the list form when it declares columns of its own.
     */
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObject[] records = BusinessDataServiceHelper.load(entityName, null, filters.toArray(new QFilter[0]));
        boolean ownColumns = listForm != null && !listForm.entity.equals(listForm.id)
                && listForm.props.values().stream().anyMatch(Metadata.Prop::isField);
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (int i = start; i < records.length && rows.size() < limit; i++) {
            DynamicObject row = records[i];
            if (ownColumns) {
                DynamicObject typed = listForm.type().newObject();
                typed.values().putAll(records[i].values());
                row = typed;
            }
            rows.add(row);
        }
        return rows;
    }
}
