/* Stand-in for the platform: a user's main org and job, read from the user's record (bos_user: mainorg, mainjob). */
package kd.bos.servicehelper.user;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public final class UserServiceHelper {
    private UserServiceHelper() {
    }

    /** The id of the user's main org, 0 when the user has none. */
    public static long getUserMainOrgId(long userId) {
        DynamicObject user = Store.get("bos_user", userId);
        return user == null ? 0L : user.getLong("mainorg");
    }

    /** The user's main job, "" when none. */
    public static String getUserMainJob(long userId) {
        DynamicObject user = Store.get("bos_user", userId);
        return user == null || user.getString("mainjob") == null ? "" : user.getString("mainjob");
    }
}
