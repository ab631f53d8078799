/*
 * Sends warnings to the shared java.util.logging logger named "dc".
 */
package dc.common;

public class Logger {

    private static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger("dc");

    public static void w(String msg) {
        LOGGER.warning(msg);
    }
}
