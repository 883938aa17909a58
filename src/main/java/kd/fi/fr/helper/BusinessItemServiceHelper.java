/*
 * Reads business item (reimbursement business type) parameters and the bill types business items
 * are linked to.
 * Records read:
 * - bd_businessitemparam: businessitem (bd_businessitem), paramcode (String), paramvalue (String,
 *   one value or several separated by commas). For KD_0002 the values are the ids of the business
 *   items whose bills a pay bill of this item may be linked to.
 * - bd_businessitem: number; bd_businessitembill: businessitem (bd_businessitem), billtype
 *   (er_billtype); er_billtype: number, the entity number of the bill (e.g. fr_glreim_paybill).
 */
package kd.fi.fr.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 业务项服务帮助类
 */
public class BusinessItemServiceHelper {
    private BusinessItemServiceHelper() {
    }

    /**
     * The values of the business item's parameter, in record order, without blanks or repeats;
     * empty when the item has none.
     */
    public static List<String> getParamValue(String paramCode, Object businessItemPk) {
        Set<String> values = new LinkedHashSet<>();
        if (businessItemPk == null || StringUtils.isBlank(paramCode)) {
            return new ArrayList<>(values);
        }
        QFilter filter = new QFilter("businessitem", "=", businessItemPk).and(new QFilter("paramcode", "=", paramCode));
        for (DynamicObject row : QueryServiceHelper.query("bd_businessitemparam", "paramvalue", new QFilter[] {filter})) {
            String paramValue = row.getString("paramvalue");
            if (paramValue == null) {
                continue;
            }
            for (String value : paramValue.split(",")) {
                if (StringUtils.isNotBlank(value)) {
                    values.add(value.trim());
                }
            }
        }
        return new ArrayList<>(values);
    }

    /**
     * For each business item of the ids: its number mapped to the entity numbers of the bill
     * types it is linked to (an empty list when it has none). Unknown ids are left out.
     */
    public static Map<String, List<String>> getRelBillType(List<String> bizTypeIds) {
        Map<String, List<String>> result = new LinkedHashMap<>(16);
        if (bizTypeIds == null || bizTypeIds.isEmpty()) {
            return result;
        }
        List<Long> ids = new ArrayList<>(bizTypeIds.size());
        for (String id : bizTypeIds) {
            if (StringUtils.isNumeric(id)) {
                ids.add(Long.valueOf(id));
            }
        }
        Map<Long, String> numberById = new HashMap<>(16);
        for (DynamicObject item : QueryServiceHelper.query("bd_businessitem", "id,number",
                new QFilter[] {new QFilter("id", "in", ids)})) {
            numberById.put(item.getLong("id"), item.getString("number"));
            result.put(item.getString("number"), new ArrayList<>());
        }
        if (numberById.isEmpty()) {
            return result;
        }
        for (DynamicObject link : QueryServiceHelper.query("bd_businessitembill", "businessitem,billtype.number",
                new QFilter[] {new QFilter("businessitem", "in", numberById.keySet())})) {
            List<String> billTypes = result.get(numberById.get(link.getLong("businessitem")));
            String billType = link.getString("billtype.number");
            if (billTypes != null && StringUtils.isNotBlank(billType) && !billTypes.contains(billType)) {
                billTypes.add(billType);
            }
        }
        return result;
    }
}
