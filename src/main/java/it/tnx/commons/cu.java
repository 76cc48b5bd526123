/*
 * String helpers: null-safe conversion to text and a blank check.
 */
package it.tnx.commons;

import org.apache.commons.lang.StringUtils;

public class cu {

    /**
     * Null becomes the empty string, anything else String.valueOf.
     */
    public static String s(Object o) {
        return o == null ? "" : String.valueOf(o);
    }

    public static boolean sIsBlank(String s) {
        return StringUtils.isBlank(s);
    }
}
