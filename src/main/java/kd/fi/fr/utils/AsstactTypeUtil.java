/*
 * Builds the assist (auxiliary accounting) summary text of a cash flow row, e.g.
 * "Customer:ACME;Project:P-01", from its main assist rows.
 * Records read: bd_asstacttype with name and valuesource (String, the entity whose records are
 * the type's values, e.g. bd_customer); the value record's name.
 * Rows read (entry mainasstactentry): mainfieldname (bd_asstacttype), mainvalue_id, mainnumber,
 * maintxtval, mainvaluesstr.
 */
package kd.fi.fr.utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AsstactTypeUtil {
    private AsstactTypeUtil() {
    }

    /**
     * "type name:value" per row, joined with ";", in row order. The value is the name of the
     * value record (its number when the record is not found), else the typed text, else the
     * values string. Rows without a type or a value are left out; no row gives "".
     */
    public static String getDescMain(DynamicObjectCollection rows) {
        if (rows == null) {
            return "";
        }
        List<String> parts = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            DynamicObject type = row.getDynamicObject("mainfieldname");
            if (type == null) {
                continue;
            }
            String value = getValueText(type, row);
            if (StringUtils.isNotBlank(value)) {
                parts.add(type.getString("name") + ":" + value);
            }
        }
        return String.join(";", parts);
    }

    private static String getValueText(DynamicObject type, DynamicObject row) {
        long valueId = row.getLong("mainvalue_id");
        if (valueId != 0L) {
            String source = type.getString("valuesource");
            if (StringUtils.isNotBlank(source)) {
                DynamicObject value = QueryServiceHelper.queryOne(source, "name",
                        new QFilter[] {new QFilter("id", "=", valueId)});
                if (value != null && StringUtils.isNotBlank(value.getString("name"))) {
                    return value.getString("name");
                }
            }
            if (StringUtils.isNotBlank(row.getString("mainnumber"))) {
                return row.getString("mainnumber");
            }
        }
        if (StringUtils.isNotBlank(row.getString("maintxtval"))) {
            return row.getString("maintxtval");
        }
        return row.getString("mainvaluesstr");
    }
}
