package unnamed;

public final class CloseUtil {

    /** Closes after a failure; a failure to close is added to the cause as suppressed. */
    public static void closeWithCause(AutoCloseable closeable, Throwable cause) {
        try {
            closeable.close();
        } catch (Throwable t) {
            cause.addSuppressed(t);
        }
    }
}
