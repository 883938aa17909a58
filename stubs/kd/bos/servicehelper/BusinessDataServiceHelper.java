/* Stand-in for the platform: loads whole records from the in-memory store. */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Metadata;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public final class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {
    }

    public static DynamicObject newDynamicObject(String entity) {
        return Metadata.newObject(entity);
    }

    /** The record with that pk, or null. */
    public static DynamicObject loadSingle(Object pk, String entity) {
        return pk == null ? null : Store.get(entity, pk);
    }

    /**
     * Here and in load the field list is ignored and whole records return; the platform loads only
     * the listed fields.
     */
    public static DynamicObject loadSingle(Object pk, String entity, String fields) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        List<DynamicObject> list = Store.load(entity, filters);
        return list.toArray(new DynamicObject[0]);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject obj : Store.load(entity, filters)) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }
}
