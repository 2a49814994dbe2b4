package com.garrotor.advert.internal;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.SocketFactory;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

/**
 * Makes the Apache HTTP clients the SDK's HttpClient based tasks send their requests with.
 * <p>
 * The platform carries its own older copies of some org.apache.http classes (the TLS socket factory
 * and host name verifiers among them), which the client's default TLS setup cannot run with. So
 * https connections are made here with the platform's TLS sockets, which check the host name
 * against the certificate themselves.
 */
public class HttpClientFactory {

    /**
     * @return a new client: redirects followed, connections pooled, http and https
     */
    public static HttpClient createClient() {
        Registry<ConnectionSocketFactory> schemes = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                .register("https", new PlatformTlsSocketFactory())
                .build();

        return HttpClientBuilder.create()
                .setConnectionManager(new PoolingHttpClientConnectionManager(schemes))
                .build();
    }

    /**
     * @return a new client, as {@link #createClient()}
     */
    public static HttpClient createHttpClient() {
        return createClient();
    }

    private static class PlatformTlsSocketFactory implements LayeredConnectionSocketFactory {

        @Override
        public Socket createSocket(HttpContext context) throws IOException {
            return SocketFactory.getDefault().createSocket();
        }

        @Override
        public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
                                    InetSocketAddress localAddress, HttpContext context) throws IOException {
            Socket plain = socket != null ? socket : createSocket(context);
            if (localAddress != null) {
                plain.bind(localAddress);
            }
            plain.connect(remoteAddress, connectTimeout);
            return createLayeredSocket(plain, host.getHostName(), remoteAddress.getPort(), context);
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
            javax.net.ssl.SSLSocketFactory tls = (javax.net.ssl.SSLSocketFactory) javax.net.ssl.SSLSocketFactory.getDefault();
            SSLSocket sslSocket = (SSLSocket) tls.createSocket(socket, target, port, true);

            // The handshake fails unless the certificate is valid for the target host.
            SSLParameters parameters = sslSocket.getSSLParameters();
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            sslSocket.setSSLParameters(parameters);
            sslSocket.startHandshake();
            return sslSocket;
        }
    }
}
