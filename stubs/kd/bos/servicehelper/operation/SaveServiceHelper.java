/* Stand-in for the platform: saves records into the in-memory store. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public final class SaveServiceHelper {
    private SaveServiceHelper() {
    }

    public static Object[] save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            Store.save(obj);
        }
        return objs;
    }
}
