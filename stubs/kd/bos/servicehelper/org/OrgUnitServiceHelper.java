/*
 * Stand-in for the platform: organisation services over bos_org records (parent, iscompany, functions:
 * comma-separated view types) and bos_orgrelation records (fromorg, fromviewtype, toorg, toviewtype).
 */
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public final class OrgUnitServiceHelper {
    private OrgUnitServiceHelper() {
    }

    /** The company of an org: the org itself or its nearest ancestor marked iscompany; empty when none. */
    public static Map<String, Object> getCompanyfromOrg(Object orgId) {
        Map<String, Object> company = new HashMap<>();
        DynamicObject org = Store.get("bos_org", orgId);
        while (org != null) {
            if (org.getBoolean("iscompany")) {
                company.put("id", org.getPkValue());
                company.put("number", org.getString("number"));
                company.put("name", org.getString("name"));
                break;
            }
            org = org.getDynamicObject("parent") == null ? null : Store.get("bos_org", org.getDynamicObject("parent").getPkValue());
        }
        return company;
    }

    public static boolean checkOrgFunction(Long orgId, String viewType) {
        DynamicObject org = Store.get("bos_org", orgId);
        return org != null && org.getString("functions") != null
                && Arrays.asList(org.getString("functions").split(",")).contains(viewType);
    }

    /** The org that the org of one view type delegates to in another, or null. */
    public static Long getToOrg(String fromViewType, String toViewType, Long orgId, boolean includeSelf) {
        DynamicObject rel = kd.bos.servicehelper.QueryServiceHelper.queryOne("bos_orgrelation", "toorg.id",
                new QFilter[] {new QFilter("fromorg", "=", orgId), new QFilter("fromviewtype", "=", fromViewType),
                    new QFilter("toviewtype", "=", toViewType)});
        return rel == null ? null : rel.getLong("toorg.id");
    }

    /** The ancestors of the orgs in the administrative tree (the orgs themselves when includeSelf). */
    public static List<Long> getAdminOrgRelation(List<Long> orgIds, boolean includeSelf) {
        List<Long> result = new ArrayList<>();
        for (Long orgId : orgIds) {
            DynamicObject org = Store.get("bos_org", orgId);
            if (org != null && includeSelf) {
                result.add(orgId);
            }
            while (org != null && org.getDynamicObject("parent") != null) {
                result.add(org.getLong("parent"));
                org = Store.get("bos_org", org.getLong("parent"));
            }
        }
        return result;
    }
}
