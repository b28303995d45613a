/*
 * Work for TaskRunnable; its return value is the answer, and a thrown exception becomes an error.
 */
package unnamed;

public interface BackgroundBlock {
    Object run() throws Exception;
}
