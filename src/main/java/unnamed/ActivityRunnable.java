/*
 * Runs one of two MainActivity tasks, chosen by index. Index 0 ends a stalled install: if a
 * callback is still pending but this app owns no installer session, it clears the callback and the
 * polling flag and answers "aborted". Any other index deletes the files directly inside
 * cache/picked and then the folder.
 */
package unnamed;

import com.velvorio.MainActivity;

import java.io.File;

/** 0: the install poll after the user came back, 1: deletes the picked copies. */
public final class ActivityRunnable implements Runnable {

    private final MainActivity activity;
    private final int index;

    public ActivityRunnable(MainActivity activity, int index) {
        this.activity = activity;
        this.index = index;
    }

    @Override
    public void run() {
        if (index == 0) {
            ChannelResult callback = activity.pendingCallback;
            if (callback == null || !activity.getPackageManager().getPackageInstaller().getMySessions().isEmpty()) return;
            activity.pendingCallback = null;
            activity.pollingActive = false;
            callback.success("aborted");
            return;
        }
        File dir = new File(activity.getCacheDir(), "picked");
        File[] files = dir.listFiles();
        if (files != null) for (File file : files) file.delete();
        dir.delete();
    }
}
