/* Stand-in for the platform: permissions, records perm_userperm (user, org, app, entity, permitem). */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public final class PermissionServiceHelper {
    private PermissionServiceHelper() {
    }

    /** 1 when the user holds the permission item on the entity in that org, else 0. */
    public static int checkPermission(Long userId, Long orgId, String appId, String entity, String permItem) {
        List<QFilter> filters = filters(userId, appId, entity, permItem);
        filters.add(new QFilter("org", "=", orgId));
        return Store.load("perm_userperm", filters.toArray(new QFilter[0])).isEmpty() ? 0 : 1;
    }

    /** Whether the user holds the permission item on the entity in any org. */
    public static boolean checkPermission(Long userId, String appId, String entity, String permItem) {
        return !Store.load("perm_userperm", filters(userId, appId, entity, permItem).toArray(new QFilter[0])).isEmpty();
    }

    private static List<QFilter> filters(Long userId, String appId, String entity, String permItem) {
        return new ArrayList<>(Arrays.asList(new QFilter("user", "=", userId), new QFilter("app", "=", appId),
                new QFilter("entity", "=", entity), new QFilter("permitem", "=", permItem)));
    }
}
