package dc.android.common.net;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's web server, used by the tests and the example. Under /echo it answers 200
 * with what it received: the method and request URI, the Content-Type header, over HTTPS the
 * negotiated TLS protocol, then a blank line and the request body. Any other path gets 404.
 * The HTTPS side serves the self-signed localhost certificate in stubs/localhost.p12, made with:
 * keytool -genkeypair -alias localhost -keyalg RSA -keysize 2048 -dname CN=localhost -ext SAN=dns:localhost
 * -validity 36500 -storetype PKCS12 -keystore stubs/localhost.p12 -storepass changeit
 */
public class EchoServer {

    private static final char[] PASSWORD = "changeit".toCharArray();

    public static HttpServer startHttp() throws IOException {
        return start(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
    }

    public static HttpsServer startHttps() throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream is = new FileInputStream("stubs/localhost.p12")) {
            keyStore.load(is, PASSWORD);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        return start(server);
    }

    private static <T extends HttpServer> T start(T server) {
        server.createContext("/", EchoServer::echo);
        server.start();
        return server;
    }

    private static void echo(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (!exchange.getRequestURI().getPath().startsWith("/echo")) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        StringBuilder head = new StringBuilder()
                .append(exchange.getRequestMethod()).append(' ').append(exchange.getRequestURI()).append('\n')
                .append("Content-Type: ").append(exchange.getRequestHeaders().getFirst("Content-Type")).append('\n');
        if (exchange instanceof HttpsExchange) {
            head.append("Protocol: ").append(((HttpsExchange) exchange).getSSLSession().getProtocol()).append('\n');
        }
        byte[] headBytes = head.append('\n').toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, headBytes.length + body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(headBytes);
            os.write(body);
        }
    }
}
