/*
 * Mutable marker that IndexedAction index 14 shares, so a pending broadcast is finished only once.
 */
package unnamed;

public final class DoneFlag {
    public boolean done;
}
