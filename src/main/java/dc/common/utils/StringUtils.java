/*
 * Treats null and zero-length strings alike as empty; whitespace counts as content.
 */
package dc.common.utils;

public class StringUtils {

    public static boolean isEmpty(String str) {
        return null == str || str.isEmpty();
    }
}
