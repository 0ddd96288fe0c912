/*
 * Tests SSLConfiguratorDefaultPolicy by setting its protocol or cipher config property,
 * constructing a policy, and clearing the property again. A fixed supported list is then passed
 * through enabledProtocols or enabledCipherSuites, and the result array is compared exactly, order
 * included.
 */
package com.torrotix.commons.util.ssl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class SSLConfiguratorDefaultPolicyTest
{
    @Test
    void protocolsFollowDefaultsAndProtoconfig()
    {
        String[] tls = {"TLSv1", "TLSv1.1", "TLSv1.2", "TLSv1.3"};
        // With no config, only the TLS versions remain, for server and client alike; SSLv2Hello
        // and SSLv3 are dropped.
        assertArrayEquals(tls, protocols(null, true));
        assertArrayEquals(tls, protocols(null, false));
        // "+SSLv2Hello" adds SSLv2Hello ahead of the TLS versions, but only when the server flag
        // is true.
        assertArrayEquals(new String[] {"SSLv2Hello", "TLSv1", "TLSv1.1", "TLSv1.2", "TLSv1.3"},
            protocols("+SSLv2Hello", true));
        assertArrayEquals(tls, protocols("+SSLv2Hello", false));
        // "-TLSv1" removes that default entry, leaving the three newer versions.
        assertArrayEquals(new String[] {"TLSv1.1", "TLSv1.2", "TLSv1.3"}, protocols("-TLSv1", true));
        String[] withSsl3 = {"SSLv3", "TLSv1", "TLSv1.1", "TLSv1.2", "TLSv1.3"};
        // A name with no sign adds it, just like a leading "+".
        assertArrayEquals(withSsl3, protocols("SSLv3", true));
        // Spaces around items and an empty trailing item are ignored, giving the same result as
        // "SSLv3".
        assertArrayEquals(withSsl3, protocols(" +SSLv3 , ", true));
    }

    @Test
    void weakSuitesDroppedAndCipherconfigApplied()
    {
        String[] strong = {
            "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
            "TLS_DHE_RSA_WITH_AES_128_GCM_SHA256",
            "TLS_AES_128_GCM_SHA256",
        };
        // Of eleven supported suites, only these three are kept, in their supported order; the
        // anon, export, NULL, DES, 3DES, static DH, RC4 and IDEA suites are all absent.
        assertArrayEquals(strong, cipherSuites(null));
        // Trace: "+3DES" adds it, "-RC4" followed by bare "RC4" still leaves RC4 in,
        // "+TLS_NOT_SUPPORTED" is ignored because it is not in the supported list, and "-DHE"
        // removes a default suite; added suites follow the defaults in config order.
        assertArrayEquals(new String[] {
                "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
                "TLS_AES_128_GCM_SHA256",
                "TLS_RSA_WITH_3DES_EDE_CBC_SHA",
                "TLS_RSA_WITH_RC4_128_SHA",
            },
            cipherSuites("+TLS_RSA_WITH_3DES_EDE_CBC_SHA,"
                + "-TLS_RSA_WITH_RC4_128_SHA,TLS_RSA_WITH_RC4_128_SHA,+TLS_NOT_SUPPORTED,"
                + "-TLS_DHE_RSA_WITH_AES_128_GCM_SHA256"));
    }

    private static String[] protocols(String protoconfig, boolean server)
    {
        String[] supported = {"SSLv2Hello", "SSLv3", "TLSv1", "TLSv1.1", "TLSv1.2", "TLSv1.3"};
        return policy(SSLConfiguratorDefaultPolicy.POLICY_PROTO_CONFIG_PROPERTY, protoconfig)
            .enabledProtocols(supported, server);
    }

    private static String[] cipherSuites(String cipherconfig)
    {
        String[] supported = {
            "TLS_DH_anon_WITH_AES_128_CBC_SHA",
            "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
            "TLS_RSA_EXPORT_WITH_DES40_CBC_SHA",
            "TLS_RSA_WITH_NULL_SHA256",
            "TLS_RSA_WITH_DES_CBC_SHA",
            "TLS_DHE_RSA_WITH_AES_128_GCM_SHA256",
            "TLS_RSA_WITH_3DES_EDE_CBC_SHA",
            "TLS_DH_RSA_WITH_AES_128_CBC_SHA",
            "TLS_RSA_WITH_RC4_128_SHA",
            "SSL_RSA_WITH_IDEA_CBC_MD5",
            "TLS_AES_128_GCM_SHA256",
        };
        return policy(SSLConfiguratorDefaultPolicy.POLICY_CIPHER_CONFIG_PROPERTY, cipherconfig)
            .enabledCipherSuites(supported);
    }

    /** The policy reads its properties when it is made. */
    private static SSLConfiguratorPolicy policy(String property, String value)
    {
        // A null value leaves the property unset, so the policy sees only its defaults.
        if (value != null) {
            System.setProperty(property, value);
        }
        try {
            return new SSLConfiguratorDefaultPolicy();
        }
        finally {
            // The new policy has already read the property when finally runs, so clearing it here
            // keeps it out of other tests without affecting the result.
            System.clearProperty(property);
        }
    }
}
