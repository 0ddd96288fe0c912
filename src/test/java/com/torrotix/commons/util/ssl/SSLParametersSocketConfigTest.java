/*
 * Applies SSLParametersSocketConfig to a loopback server socket and an unconnected client socket
 * made from one TLSv1.3 context, comparing results as sets so order is not checked. A config built
 * from nulls must leave the JVM defaults unchanged. An explicit config must enable exactly the
 * given suites on both sockets and the given protocols on the server, while the client is expected
 * to end up without SSLv2Hello.
 */
package com.torrotix.commons.util.ssl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.Test;

class SSLParametersSocketConfigTest
{
    @Test
    void configureSetsExactlyTheGivenSuitesAndProtocols() throws Exception
    {
        SSLContext context = SSLContext.getInstance("TLSv1.3");
        context.init(null, null, null);
        // Try-with-resources closes both sockets; port 0 lets the OS choose a free port, and a
        // backlog of 1 is enough as nothing connects.
        try (SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory()
                .createServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
             SSLSocket client = (SSLSocket) context.getSocketFactory().createSocket()) {
            // Defaults are captured before any configure call so the null config can be compared
            // against them.
            Set<String> serverDefaults = set(server.getEnabledProtocols());
            Set<String> clientDefaults = set(client.getEnabledProtocols());
            Set<String> clientSuiteDefaults = set(client.getEnabledCipherSuites());

            // Null suites and protocols must mean "leave as is" rather than "enable nothing".
            SSLSocketConfig unset = new SSLParametersSocketConfig(null, null);
            unset.configure(server);
            unset.configure(client);
            assertEquals(serverDefaults, set(server.getEnabledProtocols()));
            assertEquals(clientDefaults, set(client.getEnabledProtocols()));
            assertEquals(clientSuiteDefaults, set(client.getEnabledCipherSuites()));

            String[] suites = {"TLS_AES_128_GCM_SHA256", "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256"};
            SSLSocketConfig config = new SSLParametersSocketConfig(
                suites, new String[] {"SSLv2Hello", "TLSv1.2", "TLSv1.3"});
            config.configure(server);
            config.configure(client);
            assertEquals(set(suites), set(server.getEnabledCipherSuites()));
            assertEquals(set(suites), set(client.getEnabledCipherSuites()));
            assertEquals(set("SSLv2Hello", "TLSv1.2", "TLSv1.3"), set(server.getEnabledProtocols()));
            // SSLv2Hello was passed but is absent on the client, unlike on the server.
            assertEquals(set("TLSv1.2", "TLSv1.3"), set(client.getEnabledProtocols()));
        }
    }

    /**
     * A set ignores order and duplicates, so comparisons depend only on membership.
     */
    private static Set<String> set(String... names)
    {
        return new HashSet<String>(Arrays.asList(names));
    }
}
