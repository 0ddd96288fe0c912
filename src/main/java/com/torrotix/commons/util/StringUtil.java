/*
 * Null-tolerant string checks: isEmpty treats null and "" alike, and trimToNull builds on it so
 * blank input collapses to null.
 */
package com.torrotix.commons.util;

/**
 * String helpers used by the SSL utilities.
 */
public class StringUtil
{
    /**
     * Check whether a string is null or has no characters.
     *
     * @param str the string; may be null
     *
     * @return true if the string is null or ""
     */
    public static boolean isEmpty(String str)
    {
        return str == null || str.length() == 0;
    }


    /**
     * Trim a string, turning a null, empty or blank one into null.
     *
     * @param str the string; may be null
     *
     * @return the trimmed string, or null if nothing is left
     */
    public static String trimToNull(String str)
    {
        if (str == null) {
            return null;
        }
        // trim removes leading and trailing characters up to U+0020, so "  " becomes "" and then
        // null, while " a " gives "a".
        String trimmed = str.trim();
        return isEmpty(trimmed) ? null : trimmed;
    }


    /**
     * Prevent instances.
     */
    private StringUtil()
    {
    }
}
