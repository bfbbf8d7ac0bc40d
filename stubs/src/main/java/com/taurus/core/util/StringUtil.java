// Stand-in for the Taurus framework's string helpers, called members only.
package com.taurus.core.util;

public class StringUtil {
    public static boolean isEmpty(String value) { return value == null || value.isEmpty(); }
}
