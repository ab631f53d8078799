/*
 * Declares an empty public class with no fields or methods.
 */
package dc.android.common;

public class BridgeContext {
}
