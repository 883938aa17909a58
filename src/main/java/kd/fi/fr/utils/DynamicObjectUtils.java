/*
 * Record helpers: existence of a record by pk, and copying the properties of one record (for
 * example an entry row) onto another.
 */
package kd.fi.fr.utils;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class DynamicObjectUtils {
    private static final String PK = "id";

    private DynamicObjectUtils() {
    }

    /**
     * Whether a record of the entity with that pk exists; false for an empty pk.
     */
    public static boolean isEntityExist(String entityName, Long pk) {
        if (pk == null || pk == 0L) {
            return false;
        }
        return QueryServiceHelper.exists(entityName, new QFilter[] {new QFilter(PK, "=", pk)});
    }

    /**
     * Copies the properties that the source's type declares onto the target. Keys in ignoreKeys
     * are skipped; a non-null onlyKeys limits the copy to those keys. The pk is copied only with
     * copyPk. An entry is copied row by row into the target's own entry, each new row getting its
     * own pk unless copyPk; references are copied as the same referenced record.
     */
    public static void copyProperties(DynamicObject target, DynamicObject source, Set<String> ignoreKeys,
            Set<String> onlyKeys, boolean copyPk) {
        if (target == null || source == null || source.getDataEntityType() == null) {
            return;
        }
        for (String key : source.getDataEntityType().getProperties().keySet()) {
            if ((ignoreKeys != null && ignoreKeys.contains(key)) || (onlyKeys != null && !onlyKeys.contains(key))) {
                continue;
            }
            if (PK.equals(key) && !copyPk) {
                continue;
            }
            Object value = source.get(key);
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection targetRows = target.getDynamicObjectCollection(key);
                targetRows.clear();
                for (DynamicObject sourceRow : (DynamicObjectCollection) value) {
                    copyProperties(targetRows.addNew(), sourceRow, null, null, copyPk);
                }
            } else {
                target.set(key, value);
            }
        }
        if (copyPk) {
            target.set(PK, source.getPkValue());
        }
    }
}
