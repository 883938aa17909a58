/*
 * Stand-in for the platform: the in-memory store of records by entity, and the query engine that the
 * data services share (fields as dotted paths, QFilter conditions, one row per entry row when a path
 * goes through an entry). An entity whose metadata names a table is read and written through that
 * H2 table, column f + field name. The records of TABLES also write the columns of the tables that
 * given SQL reads, and read back what SQL changed there: one storage.
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;

public final class Store {
    private static final Map<String, Map<Object, DynamicObject>> RECORDS = new LinkedHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(100000L);
    /**
     * The tables given SQL reads beside the records: entity (entity.entry for an entry's rows, whose
     * record's pk goes to column fid), table, pk column, then field=column pairs.
     */
    private static final String[][] TABLES = {
        {"bd_businessitem", "t_bd_businessitem", "fid", "number=fnumber"},
        {"bd_busitemreldept", "t_bd_businessitemreldept", "fentryid", "businessitem=fbusinesstypeid"},
        {"fr_glreim_paybill", "t_fr_glrpaybill", "fid", "billno=fbillno", "currencyfield=fcurrencyfield"},
        {"fr_glreim_recbill", "t_fr_glrrecbill", "fid", "billno=fbillno"},
        {"fr_glreim_recbill.caventry", "t_fr_glrreccaventry", "fentryid", "sourcebillno=fsourcebillno"},
        {"fr_receipt_changebill.changedetail", "t_fr_receiptchangedetail", "fentryid", "esourcebillid=fsourcebillid",
            "currency=fcurrency"},
    };

    private Store() {
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    /** Empties the store and the database tables. */
    public static synchronized void clear() {
        RECORDS.clear();
        DB.reset();
        kd.bos.threads.ThreadPools.reset();
        kd.bos.extplugin.PluginProxy.clear();
        kd.bos.servicehelper.workflow.WorkflowServiceHelper.getViewedFlowcharts().clear();
    }

    /** Builds a record of the entity from key-value pairs (an {@code x_id} key loads reference x) and saves it. */
    public static DynamicObject save(String entity, Object... keyValues) {
        DynamicObject obj = Metadata.newObject(entity);
        for (int i = 0; i < keyValues.length; i += 2) {
            obj.set((String) keyValues[i], keyValues[i + 1]);
        }
        return save(obj);
    }

    /** Saves a record (ids are assigned to it and its entry rows when absent) and returns it. */
    public static synchronized DynamicObject save(DynamicObject obj) {
        assignIds(obj);
        String entity = obj.getDataEntityType().getName();
        Metadata.Form form = Metadata.get(entity);
        if (form != null && form.table != null) {
            DB.saveRow(form.table, obj);
        } else {
            RECORDS.computeIfAbsent(entity, k -> new LinkedHashMap<>()).put(obj.getPkValue(), copy(obj));
            deleteTableRows(entity, obj.getPkValue());
            for (String[] t : tables(entity)) {
                for (DynamicObject row : rows(entity, t, obj)) {
                    Map<String, Object> columns = new LinkedHashMap<>();
                    columns.put(t[2], row.getPkValue());
                    if (row != obj) {
                        columns.put("fid", obj.getPkValue());
                    }
                    for (int i = 3; i < t.length; i++) {
                        String[] fc = t[i].split("=");
                        Object v = row.get(fc[0]);
                        // An empty reference is stored as 0, as the platform stores it.
                        boolean ref = row.getDataEntityType() != null && row.getDataEntityType().isReference(fc[0]);
                        columns.put(fc[1], v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v == null && ref ? 0L : v);
                    }
                    DB.merge(t[1], t[2], columns);
                }
            }
        }
        return obj;
    }

    /** The TABLES lines of an entity and of its entries. */
    private static List<String[]> tables(String entity) {
        List<String[]> list = new ArrayList<>();
        for (String[] t : TABLES) {
            if (t[0].equals(entity) || t[0].startsWith(entity + ".")) {
                list.add(t);
            }
        }
        return list;
    }

    /** The record itself for a line of the entity, else the rows of the line's entry. */
    private static List<DynamicObject> rows(String entity, String[] t, DynamicObject obj) {
        return t[0].equals(entity) ? Collections.singletonList(obj) : obj.getDynamicObjectCollection(t[0].substring(entity.length() + 1));
    }

    private static void assignIds(DynamicObject obj) {
        Object pk = obj.getPkValue();
        if (pk == null || (pk instanceof Number && ((Number) pk).longValue() == 0L)) {
            obj.set("id", newId());
        }
        for (Object v : obj.values().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    assignIds(row);
                }
            }
        }
    }

    public static synchronized void delete(String entity, Object pk) {
        Map<Object, DynamicObject> map = RECORDS.get(entity);
        if (map != null) {
            map.remove(key(map, pk));
        }
        deleteTableRows(entity, pk);
    }

    /** Deletes the TABLES rows of a record and of its entries' rows. */
    private static void deleteTableRows(String entity, Object pk) {
        for (String[] t : tables(entity)) {
            DB.execute(null, "DELETE FROM " + t[1] + " WHERE " + (t[0].equals(entity) ? t[2] : "fid") + " = ?", new Object[] {pk});
        }
    }

    /** Copies of every record of the entity. */
    public static synchronized List<DynamicObject> all(String entity) {
        Metadata.Form form = Metadata.get(entity);
        if (form != null && form.table != null) {
            return DB.loadRows(form.table, form.type());
        }
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject obj : RECORDS.getOrDefault(entity, Collections.emptyMap()).values()) {
            list.add(copy(obj));
        }
        for (String[] t : tables(entity)) {
            Map<String, Row> stored = new HashMap<>();
            for (Row r : DB.queryDataSet(null, null, "SELECT * FROM " + t[1])) {
                stored.put(r.getString(t[2]), r);
            }
            for (DynamicObject obj : list) {
                for (DynamicObject row : rows(entity, t, obj)) {
                    Row r = stored.get(String.valueOf(row.getPkValue()));
                    for (int i = 3; r != null && i < t.length; i++) {
                        String[] fc = t[i].split("=");
                        Object v = r.get(fc[1]);
                        if (QFilter.compareValues(v, row.get(fc[0])) != 0) {
                            row.values().put(fc[0], row.getDataEntityType().isReference(fc[0]) ? row.getDataEntityType().loadReference(fc[0], v) : v);
                        }
                    }
                }
            }
        }
        return list;
    }

    /** A copy of one record, or null. */
    public static DynamicObject get(String entity, Object pk) {
        for (DynamicObject obj : all(entity)) {
            if (QFilter.compareValues(obj.getPkValue(), pk) == 0) {
                return obj;
            }
        }
        return null;
    }

    private static Object key(Map<Object, DynamicObject> map, Object pk) {
        for (Object k : map.keySet()) {
            if (QFilter.compareValues(k, pk) == 0) {
                return k;
            }
        }
        return pk;
    }

    /** A copy whose entries are copied row by row; references stay shared. */
    public static DynamicObject copy(DynamicObject obj) {
        DynamicObject copy = new DynamicObject(obj.getDataEntityType());
        for (Map.Entry<String, Object> e : obj.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(e.getKey());
                rows.clear();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(copy(row));
                }
            } else {
                copy.values().put(e.getKey(), v);
            }
        }
        return copy;
    }

    /** The records of the entity that pass every filter (whole records). */
    public static List<DynamicObject> load(String entity, QFilter[] filters) {
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject obj : all(entity)) {
            if (passes(obj, null, null, filters)) {
                list.add(obj);
            }
        }
        return list;
    }

    /**
     * Plain rows of the selected fields (keys as written, or the alias after "as"), one per record, or
     * one per entry row when a selected or filtered path goes through an entry.
     */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        List<String[]> fields = new ArrayList<>();
        for (String f : selectFields.split(",")) {
            f = f.trim();
            if (f.isEmpty()) {
                continue;
            }
            String[] parts = f.split("(?i)\\s+as\\s+");
            fields.add(new String[] {parts[0].trim(), parts.length > 1 ? parts[1].trim() : parts[0].trim()});
        }
        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (String[] f : fields) {
            rowType.addProperty(() -> f[1]);
        }
        List<String> paths = new ArrayList<>();
        fields.forEach(f -> paths.add(f[0]));
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    paths.addAll(filter.fields());
                }
            }
        }
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (DynamicObject obj : all(entity)) {
            String entry = entryOf(obj, paths);
            List<DynamicObject> entryRows = entry == null ? Collections.singletonList(null) : obj.getDynamicObjectCollection(entry);
            for (DynamicObject entryRow : entryRows) {
                if (!passes(obj, entry, entryRow, filters)) {
                    continue;
                }
                DynamicObject row = new DynamicObject(rowType);
                for (String[] f : fields) {
                    List<Object> vs = values(obj, entry, entryRow, f[0]);
                    row.values().put(f[1], vs.isEmpty() ? null : vs.get(0));
                }
                rows.add(row);
            }
        }
        sort(rows, orderBy);
        return rows;
    }

    private static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> order = null;
        for (String part : orderBy.split(",")) {
            String[] p = part.trim().split("\\s+");
            Comparator<DynamicObject> c = (a, b) -> QFilter.compareValues(a.get(p[0]), b.get(p[0]));
            if (p.length > 1 && "desc".equalsIgnoreCase(p[1])) {
                c = c.reversed();
            }
            order = order == null ? c : order.thenComparing(c);
        }
        rows.sort(order);
    }

    private static String entryOf(DynamicObject obj, List<String> paths) {
        for (String path : paths) {
            int dot = path.indexOf('.');
            if (dot > 0 && obj.values().get(path.substring(0, dot)) instanceof DynamicObjectCollection) {
                return path.substring(0, dot);
            }
        }
        return null;
    }

    private static boolean passes(DynamicObject obj, String entry, DynamicObject entryRow, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(path -> values(obj, entry, entryRow, path))) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Every value a dotted path reaches from a record (or from the given entry row for paths of that entry). */
    public static List<Object> values(DynamicObject obj, String entry, DynamicObject entryRow, String path) {
        List<Object> out = new ArrayList<>();
        if (obj.values().containsKey(path)) {
            out.add(obj.values().get(path));
            return out;
        }
        String[] segs = path.split("\\.");
        if (entry != null && segs[0].equals(entry)) {
            walk(entryRow, segs, 1, out);
        } else {
            walk(obj, segs, 0, out);
        }
        return out;
    }

    private static void walk(Object cur, String[] segs, int i, List<Object> out) {
        if (i == segs.length) {
            out.add(cur);
            return;
        }
        if (cur instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) cur;
            Object v = "id".equals(segs[i]) ? d.getPkValue() : d.get(segs[i]);
            if (v instanceof DynamicObjectCollection) {
                if (((DynamicObjectCollection) v).isEmpty()) {
                    out.add(null);
                }
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    walk(row, segs, i + 1, out);
                }
            } else {
                walk(v, segs, i + 1, out);
            }
        } else {
            // An id held without its record: only its own id can be read through it.
            out.add("id".equals(segs[i]) && i == segs.length - 1 ? cur : null);
        }
    }
}
