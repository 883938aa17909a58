/* Stand-in for the platform: collection checks. */
package kd.bos.orm.util;

public class CollectionUtils extends kd.bos.util.CollectionUtils {
}
