package com.torrotix.commons.util.ssl;

/**
 * Implementations choose which of the names reported by the socket factory to enable. The server
 * flag lets listening and connecting sides get different protocol sets.
 */
public interface SSLConfiguratorPolicy
{
    /**
     * Control the protocols that will be enabled.
     *
     * @param supportedProtocols the protocol names reported by the
     * {@link SSLSocketFactory}
     *
     * @param server whether the listener is a server (as opposed to a client)
     *
     * @return the protocols to enable
     *
     * @see SSLSocket#setEnabledProtocols(String[])
     */
    public String[] enabledProtocols(
            String[] supportedProtocols, boolean server);


    /**
     * Control the cipher suites that will be enabled.
     *
     * @param supportedCipherSuites the cipher suites reported by the
     * {@link SSLSocketFactory}
     *
     * @return the cipher suites to enable
     *
     * @see SSLSocket#setEnabledCipherSuites(String[])
     */
    public String[] enabledCipherSuites(String[] supportedCipherSuites);
}
