/*
 * Runnable that calls invoke on an IndexedAction; index 15 posts its target to a Handler this way.
 */
package unnamed;

public final class DelayedAction implements Runnable {

    private final IndexedAction action;

    public DelayedAction(IndexedAction action, int index) {
        this.action = action;
    }

    @Override
    public void run() {
        action.invoke();
    }
}
