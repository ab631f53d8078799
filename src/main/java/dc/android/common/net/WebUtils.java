/*
 * Static one-call wrappers that set up a new WebClient for each request, so no state carries over
 * between calls. The POST helpers enable output and default to url-encoded form data, while the
 * GET helpers leave contentType null and let request() move msg and the map into the query string.
 */
package dc.android.common.net;

import dc.android.common.NetContext;

import java.io.IOException;
import java.util.Map;

public class WebUtils {

	public static String doPostAsJson(String uri, String msg) throws IOException {
		return new WebClient().setUri(uri).setMsg(msg).setMethod("POST").setContentType(NetContext.CONTENT_TYPE_JSON).setSupportPut(true).request();
	}

	/**
	 * File values in map are uploaded only with multipart/form-data; url-encoded mode writes their
	 * String.valueOf text.
	 */
	public static String doPost(String contentType, String uri, String msg, Map<String, Object> map) throws IOException {
		return new WebClient().setUri(uri).setMsg(msg).setMapData(map).setMethod("POST").setContentType(contentType).setSupportPut(true).request();
	}

	public static String doPost(String uri, String msg) throws IOException {
		return doPost(NetContext.CONTENT_TYPE_FORM_ENCODED, uri, msg, null);
	}

	public static String doPost(String uri, Map<String, Object> map) throws IOException {
		return doPost(NetContext.CONTENT_TYPE_FORM_ENCODED, uri, null, map);
	}

	public static String doGet(String uri) throws IOException {
		return doGet(uri, null, null);
	}

	public static String doGet(String uri, Map<String, Object> map) throws IOException {
		return doGet(uri, null, map);
	}

	public static String doGet(String uri, String msg, Map<String, Object> map) throws IOException {
		return new WebClient().setUri(uri).setMsg(msg).setMapData(map).setMethod("GET").request();
	}
}
