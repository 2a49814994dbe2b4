package com.garrotor.advert.internal.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * SSLSocketFactory that enables every supported TLS protocol on the sockets it creates.
 */
public class TlsSocketFactory extends SSLSocketFactory {
    /**
     * Delegate that we wrap.
     */
    private SSLSocketFactory delegate;

    /**
     * Creates a new socket factory, delegating to the default HTTPS socket factory,
     * or to the platform default when none is set.
     */
    public TlsSocketFactory() {
        // Wrap whatever factory is installed as the HTTPS default, so its settings still apply;
        // the platform default is used only when that getter returns null.
        delegate = HttpsURLConnection.getDefaultSSLSocketFactory();

        if (delegate == null)
            delegate = (SSLSocketFactory) SSLSocketFactory.getDefault();
    }

     // Below: delegate methods to fully implement the super class

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    // Below: wrap/decorate the main createSocket variants from the delegate

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // This layered variant wraps an already connected socket; it gets the same protocol setup
        // as the freshly opened ones.
        return configureSocket(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return configureSocket(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return configureSocket(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return configureSocket(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return configureSocket(delegate.createSocket(address, port, localAddress, localPort));
    }

    /**
     * Enables all supported TLS protocols on SSL sockets; the default cipher suites stay enabled.
     *
     * @param socket the socket to configure
     * @return the same socket that was passed in, for chaining of calls
     */
    private Socket configureSocket(Socket socket) {
        // Null and non-SSL sockets are returned unchanged, so every createSocket variant can route
        // through here.
        if (socket == null || !(socket instanceof SSLSocket)) {
            return socket;
        }

        SSLSocket sSocket = (SSLSocket) socket;

        String[] protocols = tlsProtocols(sSocket.getSupportedProtocols());
        // If filtering leaves nothing, the socket keeps its own enabled list instead of being
        // given an empty one.
        if (protocols.length > 0) {
            sSocket.setEnabledProtocols(protocols);
        }

        return socket;
    }

    private static String[] tlsProtocols(String[] protocols) {
        List<String> result = new ArrayList<>();
        if (protocols != null) {
            for (String protocol : protocols) {
                // Drops every name starting with "SSL", ignoring case, plus null entries, e.g.
                // ["SSLv3", "TLSv1", "TLSv1.2"] -> ["TLSv1", "TLSv1.2"]. Locale.US keeps the
                // uppercasing independent of the device locale.
                if (protocol != null && !protocol.toUpperCase(java.util.Locale.US).startsWith("SSL")) {
                    result.add(protocol);
                }
            }
        }
        // A null input array yields an empty array, never null.
        return result.toArray(new String[0]);
    }
}
