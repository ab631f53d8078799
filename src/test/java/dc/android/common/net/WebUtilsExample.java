/*
 * Starts a plain-HTTP echo server and writes a temporary file. It then prints the answers to a
 * GET, a form POST, a JSON POST and a multipart POST that adds the file, and finally stops the
 * server.
 */
package dc.android.common.net;

import com.sun.net.httpserver.HttpServer;

import dc.android.common.NetContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Calls the library against the echo stand-in and prints each answer:
 * mvn -B test -Dtest=WebUtilsExample
 */
@RunWith(RobolectricTestRunner.class)
public class WebUtilsExample {

    @Test
    public void run() throws Exception {
        HttpServer server = EchoServer.startHttp();
        // The server binds port 0, so the real port is read back from the running server.
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/echo";
        File file = File.createTempFile("note", ".txt");
        Files.write(file.toPath(), "hello from a file".getBytes("UTF-8"));

        Map<String, Object> map = new HashMap<>();
        map.put("name", "dc client");
        System.out.println(WebUtils.doGet(uri, map));
        System.out.println(WebUtils.doPost(uri, map));
        System.out.println(WebUtils.doPostAsJson(uri, "{\"name\":\"dc client\"}"));
        // In multipart mode the map key becomes the part's filename and the File value supplies
        // its content, as WebUtilsTest checks.
        map.put("note.txt", file);
        System.out.println(WebUtils.doPost(NetContext.CONTENT_TYPE_FORM_DATA, uri, "hi", map));
        server.stop(0);
    }
}
