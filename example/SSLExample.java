/*
 * Prints what SSLContextProtocolDetector reports for this JVM: the detected protocol, the possible
 * and supported protocols for client and server, and the suggested and supported cipher suites. It
 * then builds an SSLContext for the detected protocol and opens a loopback server socket and an
 * unconnected client socket from it. The default policy chooses suites and protocols from the
 * server socket's supported lists, and one SSLParametersSocketConfig holding that choice is
 * applied to both sockets. Each socket's enabled protocols and suites are then printed, and both
 * sockets are closed in finally.
 */
import java.net.InetAddress;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import com.torrotix.commons.util.ssl.SSLConfiguratorDefaultPolicy;
import com.torrotix.commons.util.ssl.SSLContextProtocolDetector;
import com.torrotix.commons.util.ssl.SSLParametersSocketConfig;

/**
 * Prints what the library detects on this JVM, then applies the default policy to a server socket
 * and a client socket and prints what each has enabled.
 */
public class SSLExample
{
    /**
     * Run the example.
     *
     * @param args not used
     *
     * @throws Exception if the SSLContext or a socket cannot be made
     */
    public static void main(String[] args) throws Exception
    {
        String protocol = SSLContextProtocolDetector.detectSslContextProtocol();
        System.out.println("detected protocol: " + protocol);
        System.out.println("possible protocols: "
            + Arrays.toString(SSLContextProtocolDetector.getPossibleSslContextProtocols()));
        System.out.println("supported protocols (client): "
            + Arrays.toString(SSLContextProtocolDetector.getSupportedSslContextProtocols(true)));
        System.out.println("supported protocols (server): "
            + Arrays.toString(SSLContextProtocolDetector.getSupportedSslContextProtocols(false)));
        System.out.println("suggested cipher suites: "
            + Arrays.toString(SSLContextProtocolDetector.getSuggestedCipherSuites()));
        System.out.println("supported cipher suites: "
            + Arrays.toString(SSLContextProtocolDetector.getSupportedCipherSuites()));

        // The detected name goes straight to getInstance, so a name no provider supports makes it
        // throw NoSuchAlgorithmException out of main.
        SSLContext context = SSLContext.getInstance(protocol);
        // Null key managers, trust managers and random source make init fall back to the platform
        // defaults.
        context.init(null, null, null);
        SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory()
            .createServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        // With no address, the client socket is unconnected, so configuring it starts no
        // handshake.
        SSLSocket client = (SSLSocket) context.getSocketFactory().createSocket();
        try {
            SSLConfiguratorDefaultPolicy policy = new SSLConfiguratorDefaultPolicy();
            // Both lists are taken from the server socket, and true selects the server-side
            // protocol choice, which the tests show can include SSLv2Hello; the same config is
            // still applied to the client.
            SSLParametersSocketConfig config = new SSLParametersSocketConfig(
                policy.enabledCipherSuites(server.getSupportedCipherSuites()),
                policy.enabledProtocols(server.getSupportedProtocols(), true));
            config.configure(server);
            config.configure(client);

            System.out.println("server enabled protocols: "
                + Arrays.toString(server.getEnabledProtocols()));
            System.out.println("server enabled cipher suites: "
                + Arrays.toString(server.getEnabledCipherSuites()));
            System.out.println("client enabled protocols: "
                + Arrays.toString(client.getEnabledProtocols()));
            System.out.println("client enabled cipher suites: "
                + Arrays.toString(client.getEnabledCipherSuites()));
        }
        finally {
            // Closing in finally releases the bound port even when configuring or printing throws.
            client.close();
            server.close();
        }
    }
}
