/* Stand-in for the platform: one row of a DataSet, read by column name in any case. */
package kd.bos.algo;

import java.util.Map;
import java.util.TreeMap;

public class Row {
    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public Row(Map<String, Object> values) {
        this.values.putAll(values);
    }

    public Object get(String key) {
        return values.get(key);
    }

    public String getString(String key) {
        Object v = get(key);
        return v == null ? null : v.toString();
    }

    public Long getLong(String key) {
        Object v = get(key);
        if (v instanceof kd.bos.dataentity.entity.DynamicObject) {
            v = ((kd.bos.dataentity.entity.DynamicObject) v).getPkValue();
        }
        return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString());
    }
}
