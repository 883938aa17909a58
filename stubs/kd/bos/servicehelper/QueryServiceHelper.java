/* Stand-in for the platform: queries plain rows of selected fields from the in-memory store. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public final class QueryServiceHelper {
    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return Store.query(entity, fields, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        return Store.query(entity, fields, filters, orderBy);
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, fields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Store.load(entity, filters).isEmpty();
    }

    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        List<Row> rows = new ArrayList<>();
        for (DynamicObject obj : query(entity, fields, filters, orderBy)) {
            Map<String, Object> values = obj.values();
            rows.add(new Row(values));
        }
        return new DataSet(rows);
    }
}
