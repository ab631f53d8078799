/*
 * Wraps an SSLSocketFactory built from a TLS SSLContext that uses the given trust manager. Every
 * createSocket overload delegates to that factory, then passes the new socket through
 * enableProtocols before returning it. The cipher-suite queries go straight to the wrapped
 * factory.
 */
package dc.android.common.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Enables TLSv1.1 and TLSv1.2 on every socket, which API 19 and below support but leave off.
 */
public class SSLSocketFactoryCompat extends SSLSocketFactory {

    /**
     * setEnabledProtocols replaces the socket's whole list, so any protocol not named here, such
     * as TLSv1, ends up disabled.
     */
    private static final String[] PROTOCOLS = {"TLSv1.1", "TLSv1.2"};

    private final SSLSocketFactory factory;

    public SSLSocketFactoryCompat(X509TrustManager trustManager) {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // Null key managers and a null SecureRandom leave those choices to the installed
            // providers' defaults.
            context.init(null, new TrustManager[]{trustManager}, null);
            factory = context.getSocketFactory();
        } catch (GeneralSecurityException e) {
            // A missing TLS algorithm or a failed init becomes an unchecked exception, so the
            // constructor either yields a usable factory or throws.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Casts without a check, so it relies on the wrapped factory returning SSLSockets. It keeps
     * only the listed protocols that the socket supports: a socket supporting TLSv1, TLSv1.1 and
     * TLSv1.2 ends with exactly {TLSv1.1, TLSv1.2}.
     */
    private Socket enableProtocols(Socket socket) {
        SSLSocket sslSocket = (SSLSocket) socket;
        List<String> supported = Arrays.asList(sslSocket.getSupportedProtocols());
        List<String> protocols = new ArrayList<>();
        for (String protocol : PROTOCOLS) {
            if (supported.contains(protocol)) protocols.add(protocol);
        }
        sslSocket.setEnabledProtocols(protocols.toArray(new String[0]));
        return sslSocket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return factory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return factory.getSupportedCipherSuites();
    }

    /**
     * The layered overload wraps the already-connected socket s, and autoClose decides whether
     * closing the SSL socket also closes s.
     */
    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return enableProtocols(factory.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableProtocols(factory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableProtocols(factory.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableProtocols(factory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableProtocols(factory.createSocket(address, port, localAddress, localPort));
    }
}
