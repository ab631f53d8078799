package dc.common.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamUtils {

    /* reads the stream to its end and decodes it with charsetName */
    public static String is2string(InputStream is, String charsetName) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int length;
        while ((length = is.read(buffer)) != -1) bos.write(buffer, 0, length);
        // The caller's stream is closed here once fully read.
        is.close();
        // An unknown charset name throws UnsupportedEncodingException, an IOException.
        return bos.toString(charsetName);
    }
}
