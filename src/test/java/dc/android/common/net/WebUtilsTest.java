/*
 * Checks the WebUtils request helpers against local echo servers, which answer with the method,
 * URI, Content-Type, TLS protocol and body. The assertions therefore compare the shape of each
 * request as plain text. Each test gets fresh HTTP and HTTPS servers from @Before. @After stops
 * them and resets Build.VERSION.SDK_INT, which two tests lower to KITKAT.
 */
package dc.android.common.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.sun.net.httpserver.HttpServer;

import dc.android.common.NetContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WebUtilsTest {

    private HttpServer http;
    private HttpServer https;
    private String echo;

    /* started per test, inside the sandbox, so the HTTPS side takes the host's TLS provider */
    @Before
    public void startServers() throws Exception {
        http = EchoServer.startHttp();
        https = EchoServer.startHttps();
        echo = "http://127.0.0.1:" + http.getAddress().getPort() + "/echo";
    }

    @After
    public void stopServersAndRestoreSdk() {
        http.stop(0);
        https.stop(0);
        // Resets the static SDK_INT after every test, so a KITKAT override set by one test cannot
        // carry into the next.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
    }

    /**
     * Builds an insertion-ordered map from alternating key and value arguments, so pairs and parts
     * appear in argument order. For example, map("k", "v") gives {k=v}. An odd count throws
     * ArrayIndexOutOfBoundsException, and a non-String key throws ClassCastException.
     */
    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    @Test
    public void getPutsMsgAndEncodedPairsInTheQuery() throws Exception {
        String answer = WebUtils.doGet(echo, "a=1", map("k y", "v&w"));
        // msg goes first and is left as given. Each pair is encoded with space as %20 and & as
        // %26, so "a=1" plus "k y"→"v&w" reads a=1&k%20y=v%26w.
        assertTrue(answer, answer.startsWith("GET /echo?a=1&k%20y=v%26w\n"));
    }

    @Test
    public void postFormSendsEncodedPairsAndJoinsMsg() throws Exception {
        // With no msg, the body holds only the encoded pair; the space in "v 1" is expected as
        // %20, not +.
        assertTrue(WebUtils.doPost(echo, map("k", "v 1")).endsWith("\n\nk=v%201"));
        String answer = WebUtils.doPost(NetContext.CONTENT_TYPE_FORM_ENCODED, echo, "a=1", map("k", "v"));
        assertTrue(answer, answer.startsWith("POST /echo\nContent-Type: application/x-www-form-urlencoded\n"));
        assertTrue(answer, answer.endsWith("\n\na=1&k=v"));
    }

    @Test
    public void postJsonSendsJsonText() throws Exception {
        assertEquals("POST /echo\nContent-Type: application/json\n\n{\"a\":1}", WebUtils.doPostAsJson(echo, "{\"a\":1}"));
    }

    @Test
    public void multipartSendsTextAndFilePartsAndSkipsMissingFile() throws Exception {
        File file = File.createTempFile("upload", ".txt");
        Files.write(file.toPath(), "file bytes".getBytes("UTF-8"));
        String b = NetContext.BOUNDARY;
        // Expects msg "hi" as the first text part, then each String pair as a text part. Each File
        // follows as a part named "file", with its map key as the filename. The missing file
        // yields no part, and the body closes with --boundary--.
        String answer = WebUtils.doPost(NetContext.CONTENT_TYPE_FORM_DATA, echo, "hi",
                map("name", "x", "upload.txt", file, "blob", file, "gone", new File(file.getPath() + ".missing")));
        assertTrue(answer, answer.contains("Content-Type: multipart/form-data;boundary=" + b + "\n"));
        assertTrue(answer, answer.contains("--" + b + "\r\nContent-Disposition: form-data; name=\"msg\"\r\n\r\nhi\r\n"
                + "--" + b + "\r\nContent-Disposition: form-data; name=\"name\"\r\n\r\nx\r\n"
                + "--" + b + "\r\nContent-Disposition: form-data; name=\"file\";filename=\"upload.txt\"\r\n"));
        assertTrue(answer, answer.contains("filename=\"blob\"\r\nContent-Type: application/octet-stream\r\n"));
        assertTrue(answer, answer.endsWith("\r\n\r\nfile bytes\r\n--" + b + "--\r\n"));
        assertFalse(answer, answer.contains("gone"));
    }

    @Test
    public void answerOtherThan200IsEmpty() throws Exception {
        // Any path other than /echo gets 404 from the echo server, and the helper is expected to
        // return an empty string rather than throw.
        assertEquals("", WebUtils.doGet(echo.replace("/echo", "/missing"), map("k", "v")));
    }

    @Test
    public void httpsOnApi19UsesCompatFactory() throws Exception {
        // Lowering SDK_INT to KITKAT drives the API-19 branch. The echoed Protocol line must read
        // TLSv1.2, one of the two protocols SSLSocketFactoryCompat enables.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.KITKAT);
        // With a null map, msg alone forms the query.
        String answer = WebUtils.doGet("https://localhost:" + https.getAddress().getPort() + "/echo", "a=1", null);
        assertTrue(answer, answer.startsWith("GET /echo?a=1\n") && answer.contains("\nProtocol: TLSv1.2\n"));
    }

    @Test
    public void httpOnApi19() throws Exception {
        // Runs the same KITKAT setting over plain HTTP to check that the API-19 branch still
        // serves non-TLS requests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.KITKAT);
        assertTrue(WebUtils.doGet(echo, "a=1", null).startsWith("GET /echo?a=1\n"));
    }
}
