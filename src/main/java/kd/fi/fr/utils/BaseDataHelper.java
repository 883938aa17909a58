/*
 * Base-data lookups shared by the bill plug-ins, read from the store.
 * - getInternalOrg: the internal organization (bos_org) that a supplier or customer is linked to
 *   through its internal_company reference, read again from the record's own entity by its pk;
 *   null when it has none.
 * - getUserImage: bos_user picturefield (String, the picture's url).
 * - checkBizTypeUsable / getUsableBizTypeIds: er_billtype number (the bill's entity number);
 *   bd_businessitembill billtype (er_billtype), businessitem (bd_businessitem); bd_busitemreldept
 *   businessitem, relorg (bos_org); bd_businessitem enable (Boolean), isleaf (Boolean), createorg
 *   (bos_org; empty = shared by every org).
 * - getFrParam: the module's app parameters (app 0efa1992000000ac, view type 15) through
 *   SystemParamServiceHelper.
 */
package kd.fi.fr.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 基础资料帮助类
 */
public class BaseDataHelper {
    /** The module's app id and the org view type its parameters are kept under. */
    private static final String FR_APP_ID = "0efa1992000000ac";
    private static final String FR_PARAM_VIEW_TYPE = "15";
    private static final String BUSINESS_ITEM = "businessitem";

    /**
     * 客户、供应商对应的内部组织
     *
     * @param customerOrSupplier 客户或供应商（bd_customer / bd_supplier）
     * @return 内部组织，无则为 null
     */
    public static DynamicObject getInternalOrg(DynamicObject customerOrSupplier) {
        if (customerOrSupplier == null || customerOrSupplier.getPkValue() == null) {
            return null;
        }
        String entity = customerOrSupplier.getDataEntityType().getName();
        DynamicObject row = QueryServiceHelper.queryOne(entity, "id,internal_company.id",
                new QFilter[]{new QFilter("id", "=", customerOrSupplier.getPkValue())});
        long orgId = row == null ? 0L : row.getLong("internal_company.id");
        if (orgId == 0L) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
    }

    /**
     * 申请人头像: the url of the user's picture; "" when the user has none.
     */
    public static String getUserImage(Long userId) {
        if (userId == null) {
            return "";
        }
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "picturefield",
                new QFilter[] {new QFilter("id", "=", userId)});
        String url = user == null ? null : user.getString("picturefield");
        return url == null ? "" : url;
    }

    /**
     * Whether the business type may be used on a bill of the entity by the department: the rule
     * of getUsableBizTypeIds without an org condition.
     */
    public static boolean checkBizTypeUsable(String entityName, Long deptId, Long bizTypeId) {
        if (bizTypeId == null) {
            return false;
        }
        return getUsableBizTypeIds(entityName, null, deptId).contains(bizTypeId);
    }

    /**
     * The business types usable on a bill of the entity: linked to the entity's bill type (the
     * first er_billtype numbered as the entity), linked to the department or one of its admin
     * orgs or to no department at all, enabled, a leaf, and, when orgId is given, created by that
     * org or shared. Without a department only the items linked to no department qualify.
     */
    public static Set<Long> getUsableBizTypeIds(String entityName, Long orgId, Long deptId) {
        Set<Long> usable = new LinkedHashSet<>();
        DynamicObject billType = QueryServiceHelper.queryOne("er_billtype", "id",
                new QFilter[] {new QFilter("number", "=", entityName)});
        if (billType == null) {
            return usable;
        }
        Set<Long> byBillType = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("bd_businessitembill", BUSINESS_ITEM,
                new QFilter[] {new QFilter("billtype", "=", billType.getLong("id"))})) {
            byBillType.add(row.getLong(BUSINESS_ITEM));
        }
        if (byBillType.isEmpty()) {
            return usable;
        }
        // An item linked to some department serves only the departments it is linked to, directly
        // or through the admin orgs getAdminOrgRelation relates the department to; an item linked
        // to none serves every department.
        List<Long> deptOrgs = new ArrayList<>();
        if (deptId != null && deptId != 0L) {
            List<Long> related = OrgUnitServiceHelper.getAdminOrgRelation(Collections.singletonList(deptId), true);
            if (related != null) {
                deptOrgs.addAll(related);
            }
            deptOrgs.add(deptId);
        }
        Set<Long> linkedToAnyDept = new HashSet<>();
        Set<Long> linkedToDept = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("bd_busitemreldept", "businessitem,relorg", new QFilter[0])) {
            linkedToAnyDept.add(row.getLong(BUSINESS_ITEM));
            if (deptOrgs.contains(row.getLong("relorg"))) {
                linkedToDept.add(row.getLong(BUSINESS_ITEM));
            }
        }
        QFilter filter = new QFilter("id", "in", byBillType);
        filter.and(new QFilter("enable", "=", Boolean.TRUE));
        filter.and(new QFilter("isleaf", "=", Boolean.TRUE));
        for (DynamicObject item : QueryServiceHelper.query("bd_businessitem", "id,createorg", new QFilter[] {filter})) {
            long id = item.getLong("id");
            long createOrg = item.getLong("createorg");
            boolean deptOk = linkedToDept.contains(id) || !linkedToAnyDept.contains(id);
            boolean orgOk = orgId == null || orgId == 0L || createOrg == 0L || createOrg == orgId;
            if (deptOk && orgOk) {
                usable.add(id);
            }
        }
        return usable;
    }

    /**
     * 财务报账应用参数: the module's app parameter for the org; null when it is not set.
     */
    public static Object getFrParam(String key, Long orgId) {
        AppParam appParam = new AppParam(FR_APP_ID, FR_PARAM_VIEW_TYPE, orgId, 0L);
        return SystemParamServiceHelper.loadAppParameterFromCache(appParam, key);
    }
}
