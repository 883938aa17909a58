/* Stand-in for the platform: a record of the in-memory store, map backed and keyed by property name. */
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject implements Serializable {
    private static final long serialVersionUID = 1L;

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Map<String, Object> values() {
        return values;
    }

    /** A key of the form {@code x_id} gives the pk of the reference {@code x}; a dotted key walks references. */
    public Object get(String key) {
        if (values.containsKey(key)) {
            return values.get(key);
        }
        if (key.endsWith("_id")) {
            Object ref = values.get(key.substring(0, key.length() - 3));
            if (ref instanceof DynamicObject) {
                return ((DynamicObject) ref).getPkValue();
            }
            if (ref != null) {
                return ref;
            }
        }
        int dot = key.indexOf('.');
        if (dot > 0) {
            Object head = get(key.substring(0, dot));
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(key.substring(dot + 1));
            }
            return null;
        }
        return type == null ? null : type.defaultValue(key);
    }

    public void set(String key, Object value) {
        if (key.endsWith("_id") && !values.containsKey(key) && type != null && type.isReference(key.substring(0, key.length() - 3))) {
            values.put(key.substring(0, key.length() - 3), type.loadReference(key.substring(0, key.length() - 3), value));
            return;
        }
        values.put(key, value);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public String getString(String key) {
        Object v = get(key);
        return v == null ? null : v.toString();
    }

    public long getLong(String key) {
        Object v = get(key);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null || "".equals(v)) {
            return 0L;
        }
        return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString());
    }

    public int getInt(String key) {
        return (int) getLong(key);
    }

    public BigDecimal getBigDecimal(String key) {
        Object v = get(key);
        if (v == null || "".equals(v)) {
            return BigDecimal.ZERO;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public boolean getBoolean(String key) {
        Object v = get(key);
        return v instanceof Boolean ? (Boolean) v : "1".equals(String.valueOf(v)) || "true".equals(String.valueOf(v));
    }

    public Date getDate(String key) {
        return (Date) get(key);
    }

    public DynamicObject getDynamicObject(String key) {
        return (DynamicObject) get(key);
    }

    public LocaleString getLocaleString(String key) {
        Object v = get(key);
        return new LocaleString(v == null ? null : v.toString());
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        Object v = values.get(key);
        if (!(v instanceof DynamicObjectCollection)) {
            DynamicObjectCollection rows = new DynamicObjectCollection(type == null ? null : type.entryType(key), this);
            if (v instanceof Iterable) {
                for (Object row : (Iterable<?>) v) {
                    rows.add((DynamicObject) row);
                }
            }
            values.put(key, rows);
            v = rows;
        }
        return (DynamicObjectCollection) v;
    }

    @Override
    public String toString() {
        return (type == null ? "" : type.getName()) + values;
    }
}
