/* Stand-in for the platform: app parameters, records bos_appparam (app, org, key, value). */
package kd.bos.servicehelper.parameter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public final class SystemParamServiceHelper {
    private SystemParamServiceHelper() {
    }

    /** The value of one parameter of the app for the org, or null when it is not set. */
    public static Object loadAppParameterFromCache(AppParam param, String key) {
        for (DynamicObject p : Store.load("bos_appparam", new QFilter[] {new QFilter("app", "=", param.getAppId()),
            new QFilter("org", "=", param.getOrgId()), new QFilter("key", "=", key)})) {
            return p.get("value");
        }
        return null;
    }
}
