/*
 * Tests SSLContextProtocolDetector against the running JVM, so the expected values assume a JVM
 * that offers TLSv1.3 down to TLSv1. Each test that sets a detector property clears it in finally
 * so it cannot leak into other tests. Protocol detection, suggested and supported cipher suites,
 * and the possible and supported protocol lists are each checked, including how the
 * SSL_CONTEXT_PROTOCOL and SSL_CONTEXT_ENABLED_PROTOCOLS properties change them.
 */
package com.torrotix.commons.util.ssl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.Test;

class SSLContextProtocolDetectorTest
{
    @Test
    void detectsNewestProtocolUnlessConfigured()
    {
        // With no property set, the newest TLS version is detected.
        assertEquals("TLSv1.3", SSLContextProtocolDetector.detectSslContextProtocol());
        try {
            // The property value is trimmed before use, while a blank value is ignored and
            // detection falls back to "TLSv1.3".
            System.setProperty(SSLContextProtocolDetector.SSL_CONTEXT_PROTOCOL, " TLSv1.2 ");
            assertEquals("TLSv1.2", SSLContextProtocolDetector.detectSslContextProtocol());
            System.setProperty(SSLContextProtocolDetector.SSL_CONTEXT_PROTOCOL, "  ");
            assertEquals("TLSv1.3", SSLContextProtocolDetector.detectSslContextProtocol());
        }
        finally {
            System.clearProperty(SSLContextProtocolDetector.SSL_CONTEXT_PROTOCOL);
        }
    }

    @Test
    void suggestsResourceAndPropertySuitesWithBothPrefixes()
    {
        // Each suggested name is expected in both its TLS_ and its SSL_ spelling.
        List<String> suggested = Arrays.asList(SSLContextProtocolDetector.getSuggestedCipherSuites());
        assertTrue(suggested.containsAll(Arrays.asList(
            "TLS_AES_128_GCM_SHA256", "SSL_AES_128_GCM_SHA256",
            "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", "SSL_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
            // from the sslContextEnabledCiphers property set in pom.xml
            "TLS_RSA_WITH_AES_128_CBC_SHA", "SSL_RSA_WITH_AES_128_CBC_SHA",
            "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA", "SSL_ECDHE_RSA_WITH_AES_128_CBC_SHA")));
        // matches tests the whole string, so a name with leading or trailing spaces also fails.
        for (String suite : suggested) {
            // no comments, blanks or bare prefixes
            assertTrue(suite.matches("(TLS|SSL)_[A-Z0-9_]+"), suite);
        }
    }

    @Test
    void supportedSuitesAreTheJvmsSuggestedOnesInJvmOrder() throws Exception
    {
        SSLContext context = SSLContext.getInstance("TLSv1.3");
        context.init(null, null, null);
        // Expected list is the JVM's supported suites filtered by the suggested ones; retainAll
        // keeps the JVM's order, which the detector must reproduce.
        List<String> expected = new ArrayList<String>(
            Arrays.asList(context.getSocketFactory().getSupportedCipherSuites()));
        expected.retainAll(Arrays.asList(SSLContextProtocolDetector.getSuggestedCipherSuites()));

        String[] supported = SSLContextProtocolDetector.getSupportedCipherSuites();
        // Requiring a non-empty list stops an empty result from passing just by matching an empty
        // expectation.
        assertFalse(expected.isEmpty());
        assertArrayEquals(expected.toArray(new String[0]), supported);
    }

    @Test
    void possibleProtocolsFollowPreferenceOrder()
    {
        // Possible protocols run newest first.
        assertArrayEquals(new String[] {"TLSv1.3", "TLSv1.2", "TLSv1.1", "TLSv1"},
            SSLContextProtocolDetector.getPossibleSslContextProtocols());
    }

    @Test
    @SuppressWarnings("deprecation")
    void supportedProtocolsAddHelloForServerAndHonourProperty()
    {
        // The client list equals the possible list, while the server list inserts SSLv2Hello right
        // after the first entry.
        assertArrayEquals(new String[] {"TLSv1.3", "TLSv1.2", "TLSv1.1", "TLSv1"},
            SSLContextProtocolDetector.getSupportedSslContextProtocols(true));
        assertArrayEquals(new String[] {"TLSv1.3", "SSLv2Hello", "TLSv1.2", "TLSv1.1", "TLSv1"},
            SSLContextProtocolDetector.getSupportedSslContextProtocols(false));
        // The no-argument form, deprecated and hence the suppression above, must return the server
        // list.
        assertArrayEquals(SSLContextProtocolDetector.getSupportedSslContextProtocols(false),
            SSLContextProtocolDetector.getSupportedSslContextProtocols());
        try {
            // Empty items and the unknown "Bogus" are dropped and the property's order is kept,
            // and the server list still gets SSLv2Hello after the first entry.
            System.setProperty(SSLContextProtocolDetector.SSL_CONTEXT_ENABLED_PROTOCOLS,
                "TLSv1.2,,,Bogus,TLSv1");
            assertArrayEquals(new String[] {"TLSv1.2", "TLSv1"},
                SSLContextProtocolDetector.getSupportedSslContextProtocols(true));
            assertArrayEquals(new String[] {"TLSv1.2", "SSLv2Hello", "TLSv1"},
                SSLContextProtocolDetector.getSupportedSslContextProtocols(false));
        }
        finally {
            System.clearProperty(SSLContextProtocolDetector.SSL_CONTEXT_ENABLED_PROTOCOLS);
        }
    }
}
