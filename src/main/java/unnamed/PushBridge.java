/*
 * Handles background-channel calls for push registration with a UnifiedPush distributor and for
 * switching the wake service on or off. Registration state (token, distributor, endpoint) lives in
 * the "velvorio_push" preferences, and the wake settings live in "velvorio_wake". The static
 * channel is set by PluginRegistrant and rebuilt on demand by ensureEngine.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

import com.velvorio.WakeService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class PushBridge implements PlatformChannel.Handler {

    private static final String REGISTER = "org.unifiedpush.android.distributor.REGISTER";
    public static volatile PlatformChannel channel;
    private final Context context;

    public PushBridge(Context context) {
        this.context = context;
    }

    /**
     * Registers a fresh engine only when no channel exists; AppTest clears the channel and expects
     * an incoming message to bring it back.
     */
    public static void ensureEngine(Context context) {
        if (channel == null) PluginRegistrant.registerWith(new AppEngine(context));
    }

    @Override
    public void onMethodCall(String method, Object arguments, ChannelResult result) {
        Map args = arguments instanceof Map ? (Map) arguments : Map.of();
        SharedPreferences push = context.getSharedPreferences("velvorio_push", 0);
        switch (method) {
            case "distributors":
                List<String> packages = new ArrayList<>();
                // Each receiver of the register action adds its package, so a distributor with two
                // such receivers is listed twice.
                for (ResolveInfo info : context.getPackageManager().queryBroadcastReceivers(new Intent(REGISTER), 0)) packages.add(info.activityInfo.packageName);
                result.success(packages);
                return;
            case "register":
                // A new random token is stored with the distributor before the broadcast goes out,
                // so later endpoint and message broadcasts can be matched against it.
                String token = UUID.randomUUID().toString();
                String distributor = (String) args.get("distributor");
                push.edit().putString("token", token).putString("distributor", distributor).apply();
                context.sendBroadcast(new Intent(REGISTER).setPackage(distributor).putExtra("token", token)
                        .putExtra("application", context.getPackageName()));
                result.success(null);
                return;
            case "unregister":
                // Unregister is sent only when a distributor is stored; the local token,
                // distributor and endpoint are cleared either way.
                String stored = push.getString("distributor", null);
                if (stored != null) {
                    context.sendBroadcast(new Intent("org.unifiedpush.android.distributor.UNREGISTER").setPackage(stored)
                            .putExtra("token", push.getString("token", null)));
                }
                push.edit().remove("token").remove("distributor").remove("endpoint").apply();
                result.success(null);
                return;
            case "setWake":
                // Anything other than an explicit true disables the service. Title, text and hide
                // are written only when given, so earlier values survive an update that leaves
                // them out.
                boolean enabled = Boolean.TRUE.equals(args.get("enabled"));
                SharedPreferences.Editor wake = context.getSharedPreferences("velvorio_wake", 0).edit().putBoolean("enabled", enabled);
                for (String key : new String[]{"title", "text", "hide"}) {
                    if (args.get(key) != null) wake.putString(key, (String) args.get(key));
                }
                wake.apply();
                // Updating the cache here lets WakeHelper.isEnabled see the new state without
                // reading preferences.
                WakeService.cachedFlag = enabled;
                Intent service = new Intent(context, WakeService.class);
                if (enabled) context.startForegroundService(service);
                else context.stopService(service);
                result.success(null);
                return;
            default:
                result.notImplemented();
        }
    }
}
