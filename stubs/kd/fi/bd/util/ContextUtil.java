/* Stand-in for the platform: replacement of the sibling module fi-bd's context helper; the
 * current user comes from the request context. */
package kd.fi.bd.util;

import kd.bos.context.RequestContext;

public class ContextUtil {
    private ContextUtil() {
    }

    /** The id of the current user of the request context. */
    public static Long getUserId() {
        return Long.parseLong(RequestContext.get().getUserId());
    }
}
