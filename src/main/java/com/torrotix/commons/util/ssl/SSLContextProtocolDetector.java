package com.torrotix.commons.util.ssl;

import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.crypto.FIPSHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.apache.log4j.Logger;

/**
 * A utility class to figure out which SSL protocol is the most appropriate to use:
 * TLSv1.3, TLSv1.2, TLSv1.1 or TLSv1.
 * <p>
 * This depend upon which protocols the JRE provides.
 * <p>
 * Note: SSL and SSLV2Hello are not returned by detectSslContextProtocol.
 * They can be configured explicitly if needed, via:
 * <ul>
 * <li>System property {@value #SSL_CONTEXT_PROTOCOL}
 * <li>Environment variable {@value #SSL_CONTEXT_PROTOCOL_ENVVAR}
 * </ul>
 */
public class SSLContextProtocolDetector
{
    /**
     * System property to specify the SSLContext protocol string
     * {@value}
     */
    public static final String SSL_CONTEXT_PROTOCOL = "com.torrotix.commons.util.ssl.sslContextProtocol";

    /**
     * Environment variable key, used to find config property
     * {@value}
     */
    public static final String SSL_CONTEXT_PROTOCOL_ENVVAR = "UC_SSL_CONTEXT_PROTOCOL";

    /**
     * System property to specify the enabled SSLContext protocol strings
     * {@value}
     */
    public static final String SSL_CONTEXT_ENABLED_PROTOCOLS = "com.torrotix.commons.util.ssl.sslContextEnabledProtocols";

    /**
     * System property listing additional cipher suites to add to the
     * suggested cipher suites
     * {@value}
     */
    public static final String SSL_CONTEXT_ENABLED_CIPHERS = "com.torrotix.commons.util.ssl.sslContextEnabledCiphers";

    /**
     * Environment variable key, used to find config property
     * {@value}
     */
    public static final String SSL_CONTEXT_ENABLED_PROTOCOLS_ENVVAR = "UC_SSL_CONTEXT_ENABLED_PROTOCOLS";

    private static final Logger log =
        Logger.getLogger(SSLContextProtocolDetector.class);

    /**
     * Get the SSLContext protocol for creating an SSLContext instance
     * ({@link SSLContext#getInstance(String)}).
     *
     * @return the protocol name; returns null if no supported protocol is
     * found
     */
    public static String detectSslContextProtocol()
    {
        // check for config property
        String result = getConfiguredSSLContextProtocol();

        // A configured value is returned as is, without checking that the JVM provides it.
        if (result == null) {
            // The first protocol the JVM can instantiate wins, in preference order. Null is
            // returned if none can.
            for (String protocol : sslContextProtocols) {
                try {
                    SSLContext.getInstance(protocol);
                    result = protocol;
                    break;
                }
                catch (NoSuchAlgorithmException e) {
                    // ignore, use default and move on
                }
            }
        }

        return result;
    }


    /**
     * Get an array of all the cipher suites considered suitable for use
     * by the application: the suggested cipher suites resource plus any
     * cipher suites from {@value #SSL_CONTEXT_ENABLED_CIPHERS}.
     *
     * @return the cipher suites; never null
     */
    public static String[] getSuggestedCipherSuites()
    {
        // Copied so callers cannot alter the shared array.
        return suggestedCipherSuites.clone();
    }


    /**
     * Get an array of the cipher suites that are supported by the SSLContext
     * protocol and the local Java library. The array is filtered by
     * {@link #getSuggestedCipherSuites()}.
     *
     * @return the supported cipher suites; never null
     *
     * @see #detectSslContextProtocol()
     */
    public static String[] getSupportedCipherSuites()
    {
        Set<String> supportedCipherSuites = new LinkedHashSet<String>();
        try {
            SSLContext context =
                SSLContext.getInstance(detectSslContextProtocol());
            // Null managers and random make JSSE use its defaults; the context is only needed to
            // list supported suites.
            context.init(null, null, null);
            for (String cipher
                    : context.getSocketFactory().getSupportedCipherSuites()) {
                // Upper-cased to match the suggested list, which is upper-cased when loaded.
                supportedCipherSuites.add(cipher.toUpperCase(Locale.US));
            }
        }
        catch (NoSuchAlgorithmException e) {
            // ignore, return all
            return suggestedCipherSuites.clone();
        }
        catch (KeyManagementException e) {
            // ignore, return all
            return suggestedCipherSuites.clone();
        }

        // On IBM Java, also add the TLS_ prefixed names of the SSL_
        // prefixed cipher suites.
        if (FIPSHelper.isIBMJava()) {
            // Collected separately, because adding to the set while iterating it would throw
            // ConcurrentModificationException. For example, SSL_RSA_WITH_AES_128_CBC_SHA also
            // yields TLS_RSA_WITH_AES_128_CBC_SHA.
            List<String> additional = new ArrayList<>();
            for (String c : supportedCipherSuites) {
                if (c.startsWith("SSL")) {
                    additional.add("TLS" + c.substring(3));
                }
            }
            supportedCipherSuites.addAll(additional);
        }

        // Keeps the JVM's order. The suggested list holds both TLS_ and SSL_ forms, so either name
        // matches.
        supportedCipherSuites.retainAll(Arrays.asList(suggestedCipherSuites));

        return supportedCipherSuites.toArray(new String[0]);
    }

    /**
     * Returns the preference-ordered protocols the engine supports. If the context cannot be
     * created, the full list is returned unfiltered.
     */
    public static String[] getPossibleSslContextProtocols() {
        List<String> possibleSslContextProtocols = new ArrayList<String>();

        Collections.addAll(possibleSslContextProtocols,
                sslContextProtocols);

        String protocol = detectSslContextProtocol();

        try {
            SSLContext defaultContext =
                SSLContext.getInstance(protocol);

            defaultContext.init(null, null, null);

            SSLEngine sslEngine = defaultContext.createSSLEngine();

            String[] supportedProtocols = sslEngine.getSupportedProtocols();

            possibleSslContextProtocols.retainAll(Arrays.asList(supportedProtocols));
        }
        catch (NoSuchAlgorithmException e) {
            log.debug(e, e);
        }
        catch (KeyManagementException e) {
            // should never happen but now we will know if it does
            log.error("Unable to initialize SSLContext for protocol "
                    + protocol + ".", e);
        }
        return possibleSslContextProtocols.toArray(new String[0]);
    }


    /**
     * Get all SSLContext protocols supported by JSSE on this JVM.
     *
     * Note SSLv2Hello is only included if not client mode
     *
     * @deprecated use {@link #getSupportedSslContextProtocols(boolean)},
     * setting client mode as appropriate
     */
    @Deprecated
    public static String[] getSupportedSslContextProtocols()
    {
        // False means not client mode, so SSLv2Hello may be included.
        return getSupportedSslContextProtocols(false);
    }


    /**
     * Get all SSLContext protocols supported by JSSE on this JVM,
     * including SSLv2Hello when not in client mode and the SSL engine
     * reports it as supported. Configured enabled protocols, if any,
     * replace the default protocol list.
     *
     * @param isClient whether the protocols are being listed for a client
     */
    public static String[] getSupportedSslContextProtocols(boolean isClient)
    {
        Set<String> result = new LinkedHashSet<String>();

        // A configured list replaces the default list entirely rather than extending it.
        String[] protocolsToEnable = sslContextProtocols;

        String[] userSpecifiedProtocols = parseProtocolsProperty();
        if (userSpecifiedProtocols != null) {
            protocolsToEnable = userSpecifiedProtocols;
        }

        // SSLv2Hello is checked for only until it is found, so the context is not initialized
        // again for each later protocol.
        boolean helloAdded = false;
        for (String protocol : protocolsToEnable) {
            try {
                SSLContext context = SSLContext.getInstance(protocol);
                // Added before init, so a protocol is still listed if init fails with
                // KeyManagementException.
                result.add(protocol);

                // v2 Hello is only relevant for server mode
                if (!helloAdded && !isClient) {
                    context.init(null, null, null);

                    List<String> supportedProtocols = Arrays.asList(context.createSSLEngine().getSupportedProtocols());

                    // only add SSLv2Hello if the SSL engine reports it
                    if (supportedProtocols.contains("SSLv2Hello")) {
                        result.add("SSLv2Hello");
                        helloAdded = true;
                    }
                }
            }
            catch (NoSuchAlgorithmException e) {
                // ignore, not supported
                if(log.isDebugEnabled()) {
                    log.debug("No such algorithm: " + protocol);
                }
            }
            catch (KeyManagementException e) {
                // should never happen but now we will know if it does
                if(log.isDebugEnabled()) {
                    log.debug(
                        "Unable to initialize SSLContext for protocol "
                            + protocol + ".", e);
                }
            }
        }

        if(log.isDebugEnabled()) {
            log.debug("getSupportedSslContextProtocols result: " + result);
        }
        return result.toArray(new String[result.size()]);
    }


    /**
     * @return value of property, otherwise null if not set
     */
    private static String getConfiguredSSLContextProtocol()
    {
        // The system property takes precedence over the environment variable; a blank value counts
        // as unset.
        String protocol = StringUtil.trimToNull(
            System.getProperty(SSL_CONTEXT_PROTOCOL));

        if (protocol == null) {
            protocol = StringUtil.trimToNull(
                System.getenv(SSL_CONTEXT_PROTOCOL_ENVVAR));
        }
        return protocol;
    }


    /**
     * Get the configured enabled protocols from the system property,
     * falling back to the environment variable.
     *
     * @return processed property, or null if not set
     */
    private static String getConfiguredSSLContextEnabledProtocols()
    {
        String protocols = StringUtil.trimToNull(
            System.getProperty(SSL_CONTEXT_ENABLED_PROTOCOLS));
        if (protocols == null) {
            protocols = StringUtil.trimToNull(
                System.getenv(SSL_CONTEXT_ENABLED_PROTOCOLS_ENVVAR));
        }
        return protocols;
    }

    /**
     * Get array of protocols from the system property
     * {@value #SSL_CONTEXT_ENABLED_PROTOCOLS} or the environment variable
     * {@value #SSL_CONTEXT_ENABLED_PROTOCOLS_ENVVAR}
     *
     * @return array of protocols, or null if not configured
     */
    private static final String[] parseProtocolsProperty()
    {
        String[] result = null;

        // check for config property
        String protocols = getConfiguredSSLContextEnabledProtocols();

        if (!StringUtil.isEmpty(protocols)) {
            // ",+" treats runs of commas as one separator. Entries are not trimmed, so spaces
            // after a comma stay part of the protocol name.
            result = protocols.split(",+");
        }
        return result;
    }


    /**
     * Prevent instances.
     */
    @SuppressWarnings("unused")
    private SSLContextProtocolDetector()
    {
    }



    /** all protocols supported by JSSE, in order of preference */
    private static final String[] sslContextProtocols = {
        "TLSv1.3",
        "TLSv1.2",
        "TLSv1.1",
        "TLSv1",
    };


    /** contents of suggested cipher suite and plus enabled cipher suites */
    private static final String[] suggestedCipherSuites;

    /**
     * Load the suggested cipher suites and add the enabled ones.
     */
    static {
        // Any exception thrown in this block makes the class fail to load.
        Set<String> cipherSuites = new LinkedHashSet<String>();

        // Read the suggested cipher suites, adding TLS_ and SSL_ prefixed names
        InputStream suiteStream = SSLContextProtocolDetector.class.getResourceAsStream("suggestedciphersuites.txt");
        if (suiteStream == null) {
            throw new RuntimeException("Could not find resource suggestedciphersuites.txt");
        }
        try {
            BufferedReader suiteReader =
                new BufferedReader(
                    new InputStreamReader(suiteStream, "UTF-8"));

            // Starts with "" so the first pass does nothing and the loop reads until readLine
            // returns null at end of file.
            for (String line = ""; line != null; line = suiteReader.readLine()) {
                // "#" starts a comment that runs to the end of the line.
                line = substringBefore(line, "#").trim();
                if (!StringUtil.isEmpty(line)) {
                    // Resource lines carry no prefix; "RSA_WITH_AES_128_CBC_SHA" is stored as both
                    // TLS_RSA_... and SSL_RSA_....
                    cipherSuites.add("TLS_" + line.toUpperCase(Locale.US));
                    cipherSuites.add("SSL_" + line.toUpperCase(Locale.US));
                }
            }
            suiteReader.close();
            suiteStream.close();
        }
        catch (UnsupportedEncodingException e) {
            // The JVM always supports UTF-8, so this cannot occur.
            throw new AssertionError(e);
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }

        // Scrape out any additional ciphers from the property that may have been added
        String enabledCiphers = System.getProperty(SSL_CONTEXT_ENABLED_CIPHERS);
        if (enabledCiphers != null) {
            // Splits on any non-word character, so commas, spaces or semicolons all separate
            // names. "a, b" gives "a", "", "b", and the empty one is skipped. Names are given
            // without a prefix, as in the resource.
            String[] enabledElements = enabledCiphers.split("\\W");
            for (String element : enabledElements) {
                element = element.trim();
                if (element.length() > 0) {
                    cipherSuites.add("TLS_" + element.toUpperCase(Locale.US));
                    cipherSuites.add("SSL_" + element.toUpperCase(Locale.US));
                }
            }
        }

        // Computed once at class load; later changes to the property are not seen.
        suggestedCipherSuites = cipherSuites.toArray(new String[0]);
    }


    /**
     * A null or empty string is returned unchanged; "abc # x" with "#" gives "abc ".
     */
    private static String substringBefore(String str, String separator)
    {
        if (StringUtil.isEmpty(str) || separator == null) {
            return str;
        }
        if (separator.length() == 0) {
            return "";
        }
        final int pos = str.indexOf(separator);
        if (pos == -1) {
            return str;
        }
        return str.substring(0, pos);
    }
}
