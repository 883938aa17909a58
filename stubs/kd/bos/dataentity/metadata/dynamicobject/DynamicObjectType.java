/* Stand-in for the platform: the type of a record, with the properties that its metadata declares. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.host.Metadata;

public class DynamicObjectType implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final Map<String, IDataEntityProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Map<String, IDataEntityProperty> getProperties() {
        return properties;
    }

    public void addProperty(IDataEntityProperty property) {
        properties.put(property.getName(), property);
    }

    private Metadata.Prop prop(String key) {
        IDataEntityProperty p = properties.get(key);
        return p instanceof Metadata.Prop ? (Metadata.Prop) p : null;
    }

    public Object defaultValue(String key) {
        Metadata.Prop p = prop(key);
        return p == null ? null : p.defaultValue();
    }

    public boolean isReference(String key) {
        Metadata.Prop p = prop(key);
        return p != null && p.baseEntity != null;
    }

    /** The record that a reference field holds for an id (or the record itself); null for an empty id. */
    public DynamicObject loadReference(String key, Object value) {
        return prop(key).reference(value);
    }

    /** The row type of an entry of this type. */
    public DynamicObjectType entryType(String entry) {
        Metadata.Prop p = prop(entry);
        return p == null ? null : p.rowType;
    }

    /** A new record of this type with every field at its default and every entry empty. */
    public DynamicObject newObject() {
        DynamicObject obj = new DynamicObject(this);
        for (IDataEntityProperty p : properties.values()) {
            if (p instanceof Metadata.Prop && ((Metadata.Prop) p).rowType != null) {
                obj.getDynamicObjectCollection(p.getName());
            } else if (p instanceof Metadata.Prop && ((Metadata.Prop) p).isField()) {
                obj.values().put(p.getName(), ((Metadata.Prop) p).defaultValue());
            }
        }
        return obj;
    }
}
