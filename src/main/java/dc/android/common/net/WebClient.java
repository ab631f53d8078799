/*
 * Sends one HTTP request built from the fluent setter state and returns the response body as a
 * string. A caller chains setters and then calls request(). For GET, request() first folds msg and
 * mapData into the query string, then chooses requestHttp or requestHttps. Both paths call
 * setHeader, connect, write and read in that order. write emits a body only for POST and picks
 * JSON, url-encoded or multipart framing from contentType. Because uri is rewritten in place, one
 * instance holds the state of one request.
 */
package dc.android.common.net;

import android.net.Uri;
import android.os.Build;

import dc.android.common.NetContext;
import dc.common.Logger;
import dc.common.utils.StreamUtils;
import dc.common.utils.StringUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class WebClient {

    private String uri;
    private String msg;
    /**
     * Values may be String or File. Multipart sends only those two types, while the url-encoded
     * and GET paths write any value through String.valueOf.
     */
    private Map<String, Object> mapData;
    /**
     * processGetUri and write compare this without regard to case, but setHeader passes it to
     * setRequestMethod exactly as given.
     */
    private String method = "GET";
    private int readTimeout = 10 * 1000;
    private int connectTimeout = 10 * 1000;
    private boolean isUseCache = false;
    /**
     * Null by default, so a POST writes no body unless contentType is one of the three NetContext
     * media types.
     */
    private String contentType = null;
    private String charsetName = "UTF-8";
    /**
     * When true, setHeader enables output on the connection, which write needs before it can call
     * getOutputStream for a POST body.
     */
    private boolean isSupportPut = false;
    /**
     * read replaces this only on HTTP 200, so any other status returns the earlier value, which is
     * empty on a new instance.
     */
    private String result = "";

    public WebClient setUri(String uri) {
        this.uri = uri;
        return this;
    }

    public WebClient setMsg(String msg) {
        this.msg = msg;
        return this;
    }

    public WebClient setMapData(Map<String, Object> mapData) {
        this.mapData = mapData;
        return this;
    }

    public Map<String, Object> getMapData() {
        return mapData;
    }

    public WebClient setMethod(String method) {
        this.method = method;
        return this;
    }

    public WebClient setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
        return this;
    }

    public WebClient setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
        return this;
    }

    public WebClient setUseCache(boolean useCache) {
        isUseCache = useCache;
        return this;
    }

    public WebClient setContentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    public WebClient setSupportPut(boolean supportPut) {
        isSupportPut = supportPut;
        return this;
    }

    public WebClient setCharsetName(String charsetName) {
        this.charsetName = charsetName;
        return this;
    }

    /**
     * Subclasses can override these to supply their own connections; the cast throws
     * ClassCastException if the URL does not open that connection type.
     */
    protected HttpURLConnection getHttpConnection(URL url) throws IOException {
        return (HttpURLConnection) url.openConnection();
    }

    protected HttpsURLConnection getHttpsConnection(URL url) throws IOException {
        return (HttpsURLConnection) url.openConnection();
    }

    /**
     * Must run before connect(), because the method, timeouts and request properties cannot be
     * changed once connected.
     */
    protected void setHeader(HttpURLConnection conn) throws ProtocolException {
        conn.setRequestMethod(method);
        conn.setReadTimeout(readTimeout);
        conn.setConnectTimeout(connectTimeout);
        if (isSupportPut) {
            conn.setDoOutput(true);
            conn.setDoInput(true);
        }
        conn.setUseCaches(isUseCache);
        if (NetContext.CONTENT_TYPE_FORM_DATA.equals(contentType)) {
            // For example, this yields multipart/form-data;boundary=----dc-<uuid>, which tells the
            // server the delimiter that write puts between parts.
            conn.setRequestProperty(NetContext.CONTENT_TYPE, String.format(NetContext.BOUNDARY_TYPE_FORMAT, contentType, NetContext.BOUNDARY));
        } else {
            conn.setRequestProperty(NetContext.CONTENT_TYPE, contentType);
        }
    }

    protected void write(HttpURLConnection conn) throws IOException {
        // Only POST carries a body; for GET, processGetUri has already moved msg and mapData into
        // the URI.
        if(!"POST".equalsIgnoreCase(method)) return;
        OutputStream os = conn.getOutputStream();

		/* JSON: write msg only */
        if (NetContext.CONTENT_TYPE_JSON.equals(contentType)) {
            // An empty msg leaves the body empty, and mapData is never sent in JSON mode.
            if (StringUtils.isEmpty(msg)) return;
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, charsetName));
            writer.write(msg);
            writer.close();
        }

		/* url-encoded form */
        else if (NetContext.CONTENT_TYPE_FORM_ENCODED.equals(contentType)) {
            // For example, msg "a=1" with mapData {b: 2} produces the body a=1&b=2.
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, charsetName));

			/* 2. write msg */
            if (!StringUtils.isEmpty(msg)) writer.write(msg);

			/* 3. write mapData */
            if (null != mapData && !mapData.isEmpty()) {
				/* msg already holds key-value pairs, join with '&' */
                if (!StringUtils.isEmpty(msg) && msg.indexOf("=") != -1) writer.write("&");
				
				/* write kv */
                writer.write(generateEncodeParams(mapData));
            }
            // Closing the writer flushes the buffered text and closes the connection's output
            // stream, which ends the body.
            writer.close();
        }

		/* multipart form data */
        else if (NetContext.CONTENT_TYPE_FORM_DATA.equals(contentType)) {
            // Autoflush only acts on println, printf and format, so the explicit flush() calls
            // push header text out before the file bytes are written straight to os; without them
            // the bytes would arrive out of order.
            PrintWriter writer = new PrintWriter(new OutputStreamWriter(os, charsetName), true);
            // This CRLF falls in the multipart preamble, which ends at the first delimiter line.
            writer.write(NetContext.LINE_RN);

			/* 2. write msg */
            if (!StringUtils.isEmpty(msg)) {
                // Each part opens with --BOUNDARY CRLF; msg is sent as a text part named by
                // KEY_MSG.
                writer.append(NetContext.BOUNDARY_GAIN).append(NetContext.BOUNDARY).append(NetContext.LINE_RN);
                writer.append(String.format(NetContext.BOUNDARY_FORMAT_TEXT, NetContext.KEY_MSG, msg));
                writer.flush();
            }

			/* 3. write mapData */
            if (null != mapData && !mapData.isEmpty()) {
                for (String key : mapData.keySet()) {
                    // Values that are neither String nor File are skipped without writing a part.
                    Object value = mapData.get(key);

					/* plain key-value part */
                    if (value instanceof String) {
                        writer.append(NetContext.BOUNDARY_GAIN).append(NetContext.BOUNDARY).append(NetContext.LINE_RN);
                        writer.append(String.format(NetContext.BOUNDARY_FORMAT_TEXT, key, value));
                        writer.flush();
                    }

					/* file part */
                    else if (value instanceof File) {
                        File file = (File) value;
                        // A file that does not exist is skipped, and no part is written for it.
                        if (!file.exists()) continue;

                        writer.append(NetContext.BOUNDARY_GAIN).append(NetContext.BOUNDARY).append(NetContext.LINE_RN);
                        writer.append(String.format(NetContext.BOUNDARY_FORMAT_FILE, key));
                        // The content type is guessed from the map key, not the file name; an
                        // unknown extension falls back to application/octet-stream.
                        String fileType = URLConnection.guessContentTypeFromName(key);
                        writer.append(NetContext.CONTENT_TYPE).append(": ").append(null == fileType ? "application/octet-stream" : fileType).append(NetContext.LINE_RN);
                        // The empty line ends the part headers; the raw file content follows it.
                        writer.append(NetContext.LINE_RN);
                        writer.flush();

						/* get current file stream */
                        InputStream is = new FileInputStream(file);

						/* write file to server, byte to byte */
                        try {
                            // File bytes go to os without passing through the charset encoder, so
                            // binary content reaches the server unchanged.
                            byte[] buffer = new byte[1024];
                            int length;
                            while ((length = is.read(buffer)) != -1) os.write(buffer, 0, length);
                            os.flush();
                        } finally {
                            is.close();
                        }

						/* next line */
                        writer.append(NetContext.LINE_RN);
                        writer.flush();
                    }
                }
            }

			/* 4. write end */
            if(!StringUtils.isEmpty(msg) || (null!=mapData && !mapData.isEmpty())){
                // The closing delimiter --BOUNDARY-- is written whenever msg or mapData is
                // non-empty, even if every file in the map was skipped.
                writer.append(NetContext.BOUNDARY_GAIN).append(NetContext.BOUNDARY).append(NetContext.BOUNDARY_GAIN).append(NetContext.LINE_RN);
                writer.flush();
            }
            writer.close();
        }
    }

    protected String read(HttpURLConnection conn) throws IOException {
        final int responseCode = conn.getResponseCode();              // step1: check response code
        // Any other status, including 201 or 204, skips reading the body, so error bodies are
        // never read here.
        if (responseCode == HttpURLConnection.HTTP_OK) {      // step2: check
            InputStream inputStream = conn.getInputStream();            // step3: output
            result = StreamUtils.is2string(inputStream, charsetName);      // step4: convert
        }
        Logger.w(result);
        return result;
    }

    public String request() throws IOException {
        // Runs first, so both request paths open the URI with the query parameters already
        // appended.
        processGetUri();
        // Above API 19 requestHttp is used for every scheme; on API 19 and below an https URI
        // goes through requestHttps, which installs the compatible socket factory.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT || !uri.startsWith("https:")) return requestHttp();         /* API 19 and below go through requestHttps() for https */
        else return requestHttps();
    }

    private void processGetUri() {
        if (!"GET".equalsIgnoreCase(method)) return;
        if (!StringUtils.isEmpty(msg)) uri = uri.concat(uri.indexOf("?") == -1 ? "?" : "").concat(uri.indexOf("=") == -1 ? "" : "&").concat(msg);
        if (null != mapData && !mapData.isEmpty()) uri = uri.concat(uri.indexOf("?") == -1 ? "?" : "").concat(uri.indexOf("=") == -1 ? "" : "&").concat(generateEncodeParams(mapData));
        Logger.w(uri);
    }

    /**
     * Keys and values are passed through Uri.encode and joined with '&' in the map's iteration
     * order, and a null value becomes the text "null". For example, {q: "a&b"} gives q=a%26b.
     */
    public String generateEncodeParams(Map<String, Object> map) {
        if (null == map) return "";
        StringBuffer sb = new StringBuffer();
        for (String key : map.keySet()) {
            if (sb.length() > 0) sb.append("&");
            sb.append(Uri.encode(key)).append("=").append(Uri.encode(String.valueOf(map.get(key))));
        }
        return sb.toString();
    }

    public String requestHttp() throws IOException {
        URL url = new URL(uri);
        HttpURLConnection conn = getHttpConnection(url);
        setHeader(conn);
        conn.connect();
        // write must follow connect() and run before read, because getResponseCode in read ends
        // the request and no body can be sent after it.
        write(conn);
        return read(conn);
    }

    public String requestHttps() throws IOException {
        URL url = new URL(uri);
        HttpsURLConnection conn = getHttpsConnection(url);
        setHeader(conn);
        // Must come before connect(), since the socket factory is used when the connection opens
        // its socket.
        fixProtocol19(conn);
        conn.connect();
        write(conn);
        return read(conn);
    }

    /**
     * Installs a compatible SSL socket factory on API 19 and below.
     */
    @Deprecated
    protected void fixProtocol19(HttpsURLConnection conn) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) return;   /* not needed above API 19 */

        X509TrustManager trustManager = getDefaultTrustManager();
        // If no platform X509 trust manager is found, the connection keeps its default socket
        // factory.
        if (null == trustManager) return;

        conn.setSSLSocketFactory(new SSLSocketFactoryCompat(trustManager));
    }

    /* platform trust manager, null if unavailable */
    private static X509TrustManager getDefaultTrustManager() {
        try {
            // Initialising with a null KeyStore loads the platform's default trust anchors, and
            // the first X509TrustManager that is found is returned.
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) return (X509TrustManager) manager;
            }
        } catch (GeneralSecurityException e) {
            return null;
        }
        return null;
    }
}
