/*
 * Answers Dart calls on four channels, one instance per channel index, by switching on the key
 * index:method. For example, "pick" on index 1 becomes "1:pick", and any unknown pair answers
 * notImplemented. Calls that wait on another screen or on the installer park their result in a
 * MainActivity field, and a second call while that field is set gets a busy error. The install
 * writes and commits its session on ioExecutor, and the later status broadcast settles the parked
 * callback.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.FileUtils;
import android.view.WindowManager;

import com.velvorio.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/** 0: velvorio/secure, 1: velvorio/files, 2: velvorio/legacy_store, 3: velvorio/update. */
public final class ChannelHandler implements PlatformChannel.Handler {

    private final MainActivity activity;
    private final int index;

    public ChannelHandler(MainActivity activity, int index) {
        this.activity = activity;
        this.index = index;
    }

    @Override
    public void onMethodCall(String method, Object arguments, ChannelResult result) {
        // Arguments that are not a map become an empty map, so every args.get below returns null
        // instead of failing.
        Map args = arguments instanceof Map ? (Map) arguments : Map.of();
        switch (index + ":" + method) {
            case "0:setProtected":
                // Only an explicit false turns protection off; a missing or null value keeps it
                // on. The choice is stored under "protected", and AppTest shows that a later
                // activity starts without the flag.
                boolean enabled = !Boolean.FALSE.equals(args.get("enabled"));
                ((SharedPreferences) activity.prefsLazy.getValue()).edit().putBoolean("protected", enabled).apply();
                if (enabled) activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                else activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                result.success(null);
                return;
            case "1:pick":
                // Only one open-document request may run at a time; its result comes back through
                // onActivityResult under request code 7101.
                if (busy(activity.filePickCallback, result)) return;
                activity.filePickCallback = result;
                activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), 7101);
                return;
            case "1:create":
                // The same one-at-a-time rule applies here, with its own callback and request code
                // 7102, so a pick and a create can be open together.
                if (busy(activity.secondaryPickCallback, result)) return;
                activity.secondaryPickCallback = result;
                activity.startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                        .setType((String) args.get("mime")).putExtra(Intent.EXTRA_TITLE, (String) args.get("name")), 7102);
                return;
            case "1:copy":
                // Copies the content behind uri into cache/picked under the given name and answers
                // with the path of the copy.
                activity.runInBackground(result, () -> {
                    File dir = new File(activity.getCacheDir(), "picked");
                    dir.mkdirs();
                    File copy = new File(dir, (String) args.get("name"));
                    copy(activity.getContentResolver().openInputStream(Uri.parse((String) args.get("uri"))), new FileOutputStream(copy));
                    return copy.getPath();
                });
                return;
            case "1:write":
                // Streams the local file at path into the document at uri and answers null once it
                // is written.
                activity.runInBackground(result, () -> {
                    copy(new FileInputStream((String) args.get("path")),
                            activity.getContentResolver().openOutputStream(Uri.parse((String) args.get("uri"))));
                    return null;
                });
                return;
            case "2:read":
            case "2:clear":
                // Read and clear share this scan: keys with the secureStorageKey prefix are
                // collected with the prefix stripped, so prefix+"pin" becomes "pin". The removals
                // take effect only when clear applies the editor, so read leaves the store
                // unchanged.
                SharedPreferences store = activity.getSharedPreferences(activity.secureStorageName, 0);
                SharedPreferences.Editor editor = store.edit();
                Map<String, Object> entries = new HashMap<>();
                for (Map.Entry<String, ?> entry : store.getAll().entrySet()) {
                    if (!entry.getKey().startsWith(activity.secureStorageKey)) continue;
                    entries.put(entry.getKey().substring(activity.secureStorageKey.length()), entry.getValue());
                    editor.remove(entry.getKey());
                }
                if (method.equals("read")) {
                    result.success(entries);
                    return;
                }
                // Clear also drops the keyset entry; keys without the prefix stay.
                editor.remove(activity.keysetPrefName).apply();
                result.success(null);
                return;
            case "3:signatures":
                try {
                    // Looks up this app's package with its signing certificates; a lookup failure
                    // answers with error "failed".
                    result.success(MainActivity.getSigningCertHashes(activity.getPackageManager()
                            .getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES)));
                } catch (Exception e) {
                    result.error("failed", e.getMessage(), null);
                }
                return;
            case "3:install":
                // The callback is stored before the background task starts, so a second install
                // that arrives meanwhile already gets busy.
                if (busy(activity.pendingCallback, result)) return;
                activity.pendingCallback = result;
                activity.ioExecutor.execute(() -> install((String) args.get("path")));
                return;
            default:
                result.notImplemented();
        }
    }

    /**
     * Sends busy to result when open is set, and returns whether it did, so the caller can stop at
     * once.
     */
    private static boolean busy(ChannelResult open, ChannelResult result) {
        if (open != null) result.error("busy", "Laeuft bereits", null);
        return open != null;
    }

    /**
     * Writes the file at path into a new full-install session as base.apk, sized by the file
     * length, then commits with a broadcast for the status action, limited to this package. The
     * session id is the request code, so each session gets its own PendingIntent. FLAG_MUTABLE
     * lets the installer add the status extras that ActivityReceiver reads. Any failure goes to
     * runOnMainThread with code io.
     */
    private void install(String path) {
        try {
            PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
            int id = installer.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
            try (PackageInstaller.Session session = installer.openSession(id)) {
                copy(new FileInputStream(path), session.openWrite("base.apk", 0, new File(path).length()));
                Intent status = new Intent((String) activity.filterActionLazy.getValue()).setPackage(activity.getPackageName());
                session.commit(PendingIntent.getBroadcast(activity, id, status,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).getIntentSender());
            }
        } catch (Exception e) {
            activity.runOnMainThread("io", e.getMessage());
        }
    }

    /**
     * Copies every byte, then closes out and afterwards in, even when the copy fails.
     */
    private static void copy(InputStream in, OutputStream out) throws Exception {
        try (in; out) {
            FileUtils.copy(in, out);
        }
    }
}
