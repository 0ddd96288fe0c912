package com.torrotix.commons.util.ssl;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

/**
 * Implementations apply an SSL configuration, such as the enabled protocols and cipher suites, to
 * client and server sockets.
 */
public interface SSLSocketConfig
{
    /**
     * Configure a client socket.
     *
     * @param socket the socket to configure
     *
     * @see SSLSocket#setEnabledProtocols(String[])
     * @see SSLSocket#setEnabledCipherSuites(String[])
     */
    public void configure(SSLSocket socket);


    /**
     * Configure a server socket.
     *
     * @param socket the socket to configure
     *
     * @see SSLServerSocket#setEnabledProtocols(String[])
     * @see SSLServerSocket#setEnabledCipherSuites(String[])
     */
    public void configure(SSLServerSocket socket);
}
