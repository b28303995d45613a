/*
 * Support for the wake service: it creates the low-importance notification channel velvorio_ready,
 * builds an intent that opens that channel's settings screen, and reads the enabled switch.
 */
package unnamed;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.velvorio.WakeService;

public final class WakeHelper {

    private static final String CHANNEL = "velvorio_ready";

    public static void createChannel(Context context) {
        context.getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL, "Empfangsbereitschaft", NotificationManager.IMPORTANCE_LOW));
    }

    public static Intent hideIntent(Context context) {
        return new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName()).putExtra(Settings.EXTRA_CHANNEL_ID, CHANNEL);
    }

    public static boolean isEnabled(Context context) {
        // The cached flag wins. Only when it is unset is the stored preference read, defaulting to
        // false, and then cached.
        Boolean flag = WakeService.cachedFlag;
        if (flag == null) {
            flag = context.getSharedPreferences("velvorio_wake", 0).getBoolean("enabled", false);
            WakeService.cachedFlag = flag;
        }
        return flag;
    }
}
