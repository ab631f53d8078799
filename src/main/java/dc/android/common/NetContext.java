/*
 * Holds the header name, media types and multipart templates that WebClient uses to build request
 * headers and bodies; the public constants take their values from the private Provider holder.
 */
package dc.android.common;

import java.util.UUID;

public class NetContext extends BridgeContext {


    private static class Provider {

        static String CONTENT_TYPE = "Content-Type";
        static String CONTENT_TYPE_JSON = "application/json";
        static String CONTENT_TYPE_FORM_ENCODED = "application/x-www-form-urlencoded";
        static String CONTENT_TYPE_FORM_DATA = "multipart/form-data";
        static String BOUNDARY_TYPE_FORMAT = "%s;boundary=%s";
        /**
         * Created once per class load, so every multipart request in the process shares this
         * boundary; the random UUID part makes it unlikely to occur inside a part's content.
         */
        static String BOUNDARY = "----dc-" + UUID.randomUUID();
        /**
         * The first %s is the field name and the second is its value; the blank CRLF line ends the
         * part headers, and the trailing CRLF comes before the next delimiter.
         */
        static String BOUNDARY_FORMAT_TEXT = "Content-Disposition: form-data; name=\"%s\"\r\n\r\n%s\r\n";
        static String BOUNDARY_FORMAT_FILE = "Content-Disposition: form-data; name=\"file\";filename=\"%s\"\r\n";
    }

    public static final String CONTENT_TYPE = Provider.CONTENT_TYPE;
    public static final String CONTENT_TYPE_JSON = Provider.CONTENT_TYPE_JSON;
    public static final String CONTENT_TYPE_FORM_ENCODED = Provider.CONTENT_TYPE_FORM_ENCODED;
    public static final String CONTENT_TYPE_FORM_DATA = Provider.CONTENT_TYPE_FORM_DATA;

    public static final String BOUNDARY = Provider.BOUNDARY;
    public static final String BOUNDARY_TYPE_FORMAT = Provider.BOUNDARY_TYPE_FORMAT;
    public static final String BOUNDARY_FORMAT_TEXT = Provider.BOUNDARY_FORMAT_TEXT;
    public static final String BOUNDARY_FORMAT_FILE = Provider.BOUNDARY_FORMAT_FILE;

    public static String LINE_RN = "\r\n";
    public static String BOUNDARY_GAIN = "--";

    public static String KEY_MSG = "msg";
}
