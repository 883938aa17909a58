/* Stand-in for the platform: string checks. */
package kd.bos.util;

public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
}
