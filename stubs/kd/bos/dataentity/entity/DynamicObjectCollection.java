/* Stand-in for the platform: the rows of an entry, or the rows of a query. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;

    private final transient DynamicObjectType rowType;
    private final transient DynamicObject parent;

    public DynamicObjectCollection() {
        this(null, null);
    }

    public DynamicObjectCollection(DynamicObjectType rowType, DynamicObject parent) {
        this.rowType = rowType;
        this.parent = parent;
    }

    /** Appends a new row with its own id and the defaults of the entry's fields. */
    public DynamicObject addNew() {
        DynamicObject row = rowType == null ? new DynamicObject(null) : rowType.newObject();
        row.set("id", kd.bos.host.Store.newId());
        add(row);
        return row;
    }
}
