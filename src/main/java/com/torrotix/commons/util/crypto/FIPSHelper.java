/*
 * Reports whether the JVM vendor property contains "IBM", ignoring case; an unset property gives
 * false.
 */
package com.torrotix.commons.util.crypto;

import java.util.Locale;

/**
 * Helpers about the running JVM's cryptography provider.
 */
public class FIPSHelper
{
    /**
     * Check whether the running JVM is IBM's.
     *
     * @return true if the {@value #JAVA_VENDOR} system property names IBM
     */
    public static boolean isIBMJava()
    {
        String vendor = System.getProperty(JAVA_VENDOR);
        // Locale.US keeps upper-casing independent of the default locale, where a Turkish locale
        // would not turn "ibm" into "IBM".
        return vendor != null && vendor.toUpperCase(Locale.US).contains("IBM");
    }


    /**
     * Prevent instances.
     */
    private FIPSHelper()
    {
    }


    /** system property naming the JVM's vendor */
    private static final String JAVA_VENDOR = "java.vendor";
}
