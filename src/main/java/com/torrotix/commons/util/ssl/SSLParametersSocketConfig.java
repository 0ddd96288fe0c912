package com.torrotix.commons.util.ssl;

import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

/**
 * This class provides SSL socket configuration. Optionally set
 * the enabled protocols and cipher suites.
 *
 * If no cipher suites are provided then the default set of cipher suites is
 * enabled.
 * If no protocols are provided then the default set of protocols is enabled.
 *
 * If any cipher suites or protocols are provided, then those and only
 * those cipher suites and protocols are enabled on each respective socket.
 * Client sockets never get SSLv2Hello enabled.
 */
public class SSLParametersSocketConfig
implements SSLSocketConfig
{
    /**
     * Create the configuration.
     *
     * @param cipherSuites The cipher suites to use or null.
     * @param protocols The protocols to use or null.
     */
    public SSLParametersSocketConfig(String[] cipherSuites, String[] protocols) {

        setCipherSuites(cipherSuites);
        setProtocols(protocols);
    }


    /**
     * Set the cipher suites.
     *
     * @param cipherSuites The cipher suites to use or null.
     */
    public void setCipherSuites(String[] cipherSuites) {

        // Copied so later changes to the caller's array do not reach the sockets.
        this.cipherSuites = clone(cipherSuites);
    }


    /**
     * Get the cipher suites.
     *
     * @return The cipher suites being used or null.
     */
    public String[] getCipherSuites() {

        return clone(cipherSuites);
    }


    /**
     * Set the protocols.
     *
     * @param protocols The protocols to use or null.
     */
    public void setProtocols(String[] protocols) {

        // Copied once; when no SSLv2Hello is present, both fields share this one copy, and the
        // getters hand out only clones.
        protocols = clone(protocols);

        serverProtocols = protocols;
        clientProtocols = removeSSLv2Hello(protocols);
    }


    /**
     * Get the protocols.
     *
     * @return The protocols being used or null.
     */
    public String[] getProtocols() {

        // The server list, which may still contain SSLv2Hello.
        return clone(serverProtocols);
    }

    private String[] clone(String[] s) {

        return ((s == null) ? null : s.clone());
    }


    @Override
    public void configure(SSLSocket socket) {

        // Null or empty leaves the socket's own defaults in place.
        if (cipherSuites != null && cipherSuites.length > 0) {
            socket.setEnabledCipherSuites(cipherSuites);
        }
        // A list holding only SSLv2Hello becomes empty for clients, so client sockets keep their
        // default protocols.
        if (clientProtocols != null && clientProtocols.length > 0) {
            socket.setEnabledProtocols(clientProtocols);
        }
    }


    @Override
    public void configure(SSLServerSocket socket) {

        if (cipherSuites != null && cipherSuites.length > 0) {
            socket.setEnabledCipherSuites(cipherSuites);
        }
        if (serverProtocols != null && serverProtocols.length > 0) {
            socket.setEnabledProtocols(serverProtocols);
        }
    }


    //
    // Client sockets get the protocols without SSLv2Hello; server sockets
    // keep the full list.
    //
    private String[] removeSSLv2Hello(String[] protos) {

        if (protos == null)
            return protos;

        List<String> list = new ArrayList<>(protos.length);
        for (String p : protos) {
            // Matched case-insensitively, so "sslv2hello" is removed as well.
            if (!"SSLv2Hello".equalsIgnoreCase(p)) {
                list.add(p);
            }
        }

        // The same array is returned when nothing was removed.
        if (protos.length == list.size())
            return protos;

        return list.toArray(new String[0]);
    }


    private String[] cipherSuites;
    private String[] serverProtocols;
    private String[] clientProtocols;
}
