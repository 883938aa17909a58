/* Stand-in for the platform: one column of a list's filter panel. */
package kd.bos.filter;

public class FilterColumn {
    private final String fieldName;

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    @Override
    public String toString() {
        return fieldName;
    }
}
