/* Stand-in for the platform: pushes source bills through a conversion rule (see ConvertEngine). */
package kd.bos.servicehelper.botp;

import kd.bos.entity.botp.runtime.ConvertEngine;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;

public final class ConvertServiceHelper {
    private ConvertServiceHelper() {
    }

    public static ConvertOperationResult push(PushArgs args) {
        return ConvertEngine.push(args);
    }
}
