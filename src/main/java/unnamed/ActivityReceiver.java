/*
 * Turns the install session status broadcast into the one answer for the install call parked in
 * MainActivity.pendingCallback. A pending-user-action status only opens the confirmation screen
 * and keeps waiting. Any other status takes and clears the callback and pollingActive before it
 * answers.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import com.velvorio.MainActivity;

public final class ActivityReceiver extends BroadcastReceiver {

    private final MainActivity activity;

    public ActivityReceiver(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing status extra counts as failure, so the call ends with an error.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) activity.startActivity(confirm);
            activity.pollingActive = true;
            return;
        }
        ChannelResult callback = activity.pendingCallback;
        activity.pendingCallback = null;
        activity.pollingActive = false;
        // A repeated final status finds the callback already cleared and is ignored, so each
        // install is answered once, as AppTest checks with two success broadcasts.
        if (callback == null) return;
        if (status == PackageInstaller.STATUS_SUCCESS) callback.success("installed");
        else if (status == PackageInstaller.STATUS_FAILURE_ABORTED) callback.success("aborted");
        else callback.error("failed", intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE), null);
    }
}
