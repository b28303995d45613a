/*
 * Runs a BackgroundBlock on the calling thread, then hands its value, or the exception message
 * under code io, to result on the activity's UI thread.
 */
package unnamed;

import com.velvorio.MainActivity;

public final class TaskRunnable implements Runnable {

    private final BackgroundBlock block;
    private final MainActivity activity;
    private final ChannelResult result;

    public TaskRunnable(BackgroundBlock block, MainActivity activity, ChannelResult result, int index) {
        this.block = block;
        this.activity = activity;
        this.result = result;
    }

    @Override
    public void run() {
        try {
            Object value = block.run();
            activity.runOnUiThread(() -> result.success(value));
        } catch (Exception e) {
            activity.runOnUiThread(() -> result.error("io", e.getMessage(), null));
        }
    }
}
