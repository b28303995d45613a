/*
 * Closes a resource while cause is already being thrown; a failure from close is attached to cause
 * as suppressed.
 */
package unnamed;

public final class CloseUtil {

    public static void closeWithCause(AutoCloseable closeable, Throwable cause) {
        try {
            closeable.close();
        } catch (Throwable t) {
            cause.addSuppressed(t);
        }
    }
}
