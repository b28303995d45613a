/*
 * Ends the pending install call with the given error. pendingCallback is taken and cleared first,
 * so a second run answers nothing and a new install is no longer refused as busy.
 */
package unnamed;

import com.velvorio.MainActivity;

public final class UiRunnable implements Runnable {

    private final MainActivity activity;
    private final String code;
    private final String message;

    public UiRunnable(MainActivity activity, String code, String message, int index) {
        this.activity = activity;
        this.code = code;
        this.message = message;
    }

    @Override
    public void run() {
        ChannelResult callback = activity.pendingCallback;
        activity.pendingCallback = null;
        if (callback != null) callback.error(code, message, null);
    }
}
