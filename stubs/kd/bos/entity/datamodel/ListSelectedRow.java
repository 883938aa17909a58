/* Stand-in for the platform: one selected row of a list (bill pk, and entry pk for entry lists). */
package kd.bos.entity.datamodel;

import java.io.Serializable;

public class ListSelectedRow implements Serializable {
    private static final long serialVersionUID = 1L;
    private Object primaryKeyValue;
    private Object entryPrimaryKeyValue;

    public ListSelectedRow() {
    }

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public ListSelectedRow(Object primaryKeyValue, Object entryPrimaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
        this.entryPrimaryKeyValue = entryPrimaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public Object getEntryPrimaryKeyValue() {
        return entryPrimaryKeyValue;
    }

    @Override
    public String toString() {
        return "ListSelectedRow[" + primaryKeyValue + (entryPrimaryKeyValue == null ? "" : "/" + entryPrimaryKeyValue) + "]";
    }
}
