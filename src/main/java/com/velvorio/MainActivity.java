/*
 * Hosts the engine screen and connects it to native Android features over named platform channels.
 * onCreate sets or clears the secure-window flag from a stored preference and registers a
 * broadcast receiver. configureFlutterEngine then registers plugins when needed and binds five
 * channels to handlers built around this activity. Pick results arrive in onActivityResult and are
 * answered on the ChannelResult saved in filePickCallback or secondaryPickCallback. onDestroy
 * answers any callbacks still pending, stops polling, shuts down the single-thread executor and
 * unregisters the receiver, so runInBackground replies with an error afterwards instead of
 * submitting.
 */
package com.velvorio;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.ActivityLazyInit;
import unnamed.ActivityReceiver;
import unnamed.ActivityRunnable;
import unnamed.AppEngine;
import unnamed.BackgroundBlock;
import unnamed.ChannelHandler;
import unnamed.ChannelResult;
import unnamed.CloseUtil;
import unnamed.EmptyValues;
import unnamed.EngineActivity;
import unnamed.EngineExecutor;
import unnamed.EngineFragment;
import unnamed.EngineMessenger;
import unnamed.KeyValue;
import unnamed.LazyValue;
import unnamed.LocationBridge;
import unnamed.MapUtil;
import unnamed.MethodDispatcher;
import unnamed.PlatformChannel;
import unnamed.PluginRegistrant;
import unnamed.TaskRunnable;
import unnamed.UiEvents;
import unnamed.UiRunnable;
import unnamed.WindowSetup;

public final class MainActivity extends EngineActivity {

    /**
     * onActivityResult routes a result to filePickCallback only for this code and to
     * secondaryPickCallback only for the next one; any other code is ignored.
     */
    private static final int FILE_PICK_REQ = 7101;
    private static final int SECONDARY_PICK_REQ = 7102;
    /**
     * Each pick callback is read and set to null before it is answered, and onDestroy answers any
     * that are left with null.
     */
    public ChannelResult filePickCallback;
    public ChannelResult secondaryPickCallback;
    /**
     * Answered with "aborted" in onDestroy if it is still set.
     */
    public ChannelResult pendingCallback;
    /**
     * When true, onResume schedules pollRunnable again; onDestroy clears it.
     */
    public boolean pollingActive;
    /**
     * Guards unregisterReceiver so it runs only after a registration and at most once.
     */
    public boolean receiverRegistered;

    public static final int DEFAULT_FLAG = 0;

    /**
     * Built on first getValue; index 0 yields the SharedPreferences read in onCreate, and index 1
     * yields the action string for the receiver's IntentFilter.
     */
    public final LazyValue prefsLazy = new LazyValue(new ActivityLazyInit(this, 0));
    public final LazyValue filterActionLazy = new LazyValue(new ActivityLazyInit(this, 1));
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ActivityRunnable pollRunnable = new ActivityRunnable(this, 0);
    public final ActivityReceiver installReceiver = new ActivityReceiver(this);
    /**
     * Runs submitted tasks one at a time in submission order; onDestroy queues one last task and
     * then shuts it down.
     */
    public final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();

    public final HashMap pendingRequests = new HashMap();
    public final HashMap resultMap = new HashMap();
    public int state = 1;
    public final String secureStorageName = "FlutterSecureStorage";
    public final String secureStorageKey = "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIHNlY3VyZSBzdG9yYWdlCg_";
    public final String keysetPrefName = "__androidx_security_crypto_encrypted_prefs_key_keyset__";

    public MainActivity() {
        super();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        WindowSetup.configure(this, false);
        super.onCreate(savedInstanceState);

        // FLAG_SECURE je nach Einstellung "protected"
        if (((SharedPreferences) this.prefsLazy.getValue()).getBoolean("protected", true)) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        IntentFilter filter = new IntentFilter((String) this.filterActionLazy.getValue());
        int sdk = Build.VERSION.SDK_INT;
        ActivityReceiver receiver = this.installReceiver;
        if (sdk >= 33) {
            // From API 33 a receiver flag is passed. RECEIVER_NOT_EXPORTED means that other apps
            // cannot send to this receiver.
            this.registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(receiver, filter);
        }
        // Set only after a register call, so onDestroy never unregisters a receiver that was not
        // registered.
        this.receiverRegistered = true;
    }

    @Override
    public final void configureFlutterEngine(AppEngine engine) {
        EngineExecutor executor = engine.executor;
        EngineFragment fragment = this.engineFragment;
        if (fragment == null) {
            fragment = (EngineFragment) this.fragmentManager().findByTag("flutter_fragment");
        }
        // The fragment field is used first, then a lookup by tag; plugins are registered when no
        // fragment is found or the found one has not registered them, which avoids registering
        // them twice.
        if (fragment == null || !fragment.delegate.pluginsRegistered) PluginRegistrant.registerWith(engine);

        EngineMessenger messenger = executor.messenger;
        PlatformChannel secureChannel = new PlatformChannel(messenger, "velvorio/secure");
        secureChannel.setHandler(new ChannelHandler(this, 0));
        PlatformChannel filesChannel = new PlatformChannel(messenger, "velvorio/files");
        filesChannel.setHandler(new ChannelHandler(this, 1));
        // Static link used by the location flow and onRequestPermissionsResult; onDestroy clears
        // it only while it still points to this activity.
        LocationBridge.activity = this;
        PlatformChannel locationChannel = new PlatformChannel(messenger, "velvorio/location");
        locationChannel.setHandler(new MethodDispatcher(5));
        PlatformChannel legacyStoreChannel = new PlatformChannel(messenger, "velvorio/legacy_store");
        legacyStoreChannel.setHandler(new ChannelHandler(this, 2));
        PlatformChannel updateChannel = new PlatformChannel(messenger, "velvorio/update");
        updateChannel.setHandler(new ChannelHandler(this, 3));
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // -1 is RESULT_OK, so a cancelled pick or a missing intent gives a null uri, which both
        // flows report as a null success.
        Uri uri = resultCode == -1 && intent != null ? intent.getData() : null;
        // Request codes other than the two pick codes are ignored.
        if (requestCode != FILE_PICK_REQ) {
            if (requestCode == SECONDARY_PICK_REQ) {
                ChannelResult cb = this.secondaryPickCallback; this.secondaryPickCallback = null;
                if (cb != null) cb.success(uri != null ? uri.toString() : null);
            }
            return;
        }
        // Cleared before the reply, so a repeated result for the same request cannot answer twice.
        ChannelResult cb = this.filePickCallback; this.filePickCallback = null;
        if (uri == null) {
            if (cb != null) cb.success(null);
            return;
        }
        /* Namen und Groesse aus dem Provider ziehen. */
        String name = "datei"; long size = -1;
        try {
            Cursor cur = this.getContentResolver().query(uri, new String[]{"_display_name", "_size"}, null, null, null);
            if (cur != null) {
                try { if (cur.moveToFirst()) { String n = cur.getString(0); if (n != null) name = n; if (!cur.isNull(1)) size = cur.getLong(1); } }
                catch (Throwable t) { CloseUtil.closeWithCause(cur, t); throw t; }
                cur.close();
            }
        } catch (Exception e) { /* Metadaten optional */ }
        if (cb != null) {
            String mime;
            try { mime = this.getContentResolver().getType(uri); } catch (Throwable e) { mime = null; }
            if (mime == null) mime = "application/octet-stream";
            // Replies with a map of uri, name, size and mime; mime falls back to
            // application/octet-stream when the resolver has no type or throws.
            cb.success(MapUtil.of(new KeyValue("uri", uri.toString()), new KeyValue("name", name), new KeyValue("size", size), new KeyValue("mime", mime)));
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 4711 with a pending location result is handled. If fine or coarse
        // permission is granted (0 is PERMISSION_GRANTED), the location is requested; otherwise
        // the result fails with "denied". With no live activity it fails with "cancelled".
        if (requestCode == 4711 && LocationBridge.pendingResult != null) {
            MainActivity activity = LocationBridge.activity;
            if (activity == null) LocationBridge.finishWithError("cancelled", "Abgebrochen");
            else { if (activity.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == 0 || activity.checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == 0) LocationBridge.requestLocation(activity);
else { LocationBridge.finishWithError("denied", "Standort-Berechtigung verweigert"); } }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (this.pollingActive) {
            // Removing the callback first leaves a single pending post even after repeated
            // resumes; polling restarts 2500 ms later.
            mainHandler.removeCallbacks(pollRunnable);
            mainHandler.postDelayed(pollRunnable, 2500L);
        }
    }

    public final void runOnMainThread(String code, String msg) {
        this.runOnUiThread(new UiRunnable(this, code, msg, 1));
    }

    public final void runInBackground(final ChannelResult result, final BackgroundBlock block) {
        ExecutorService executor = this.ioExecutor;
        // After onDestroy has shut the executor down, execute would throw
        // RejectedExecutionException, so the caller receives an "io" error instead.
        if (executor.isShutdown()) {
            result.error("io", "Oberflaeche geschlossen", null);
        } else {
            executor.execute(new TaskRunnable(block, this, result, 10));
        }
    }

    @Override
    public final void onDestroy() {
        mainHandler.removeCallbacks(pollRunnable);
        // Callbacks are answered before the executor stops, so the engine side never waits on a
        // reply that cannot come.
        ChannelResult cb = this.filePickCallback;
        if (cb != null) cb.success(null);
        this.filePickCallback = null;
        cb = secondaryPickCallback;
        if (cb != null) cb.success(null);
        this.secondaryPickCallback = null;
        cb = this.pendingCallback;
        if (cb != null) cb.success("aborted");
        this.pendingCallback = null; this.pollingActive = false;
        // Queued before shutdown; shutdown refuses new tasks but still runs queued ones, so this
        // task runs after any work already waiting.
        this.ioExecutor.execute(new ActivityRunnable(this, 1));
        this.ioExecutor.shutdown();
        if (this.receiverRegistered) { this.unregisterReceiver(this.installReceiver); this.receiverRegistered = false; }
        // A pending location request fails with "cancelled" only when this activity is the
        // registered one, which leaves a newer activity's link untouched.
        if (LocationBridge.activity == this) { LocationBridge.activity = null; LocationBridge.finishWithError("cancelled", "Abgebrochen"); }
        // isFinishing is false for a configuration-change destroy, so "uiClosed" is sent only when
        // the screen is really closed.
        if (this.isFinishing()) { PlatformChannel uiChannel = UiEvents.channel; if (uiChannel != null) { uiChannel.invoke("uiClosed", null, null); } }
        super.onDestroy();
    }

    /**
     * Builds SHA-256 fingerprints of the package's signing certificates. With several signers it
     * uses the current APK signers; otherwise it uses the signing certificate history, which
     * includes earlier rotated certificates. A null signingInfo yields EmptyValues.LIST.
     */
    public static List getSigningCertHashes(PackageInfo pkg) throws NoSuchAlgorithmException {
        SigningInfo si = pkg.signingInfo;
        if (si == null) return EmptyValues.LIST;
        Signature[] sigs = si.hasMultipleSigners() ? si.getApkContentsSigners() : si.getSigningCertificateHistory();
        if (sigs == null) sigs = new Signature[0];
        List hashes = new ArrayList(sigs.length);

        for(Signature sig : sigs) {
            // A new digest is created for each signature; NoSuchAlgorithmException from
            // getInstance goes to the caller.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(sig.toByteArray());
            hashes.add(hexJoin(":", digest));
        }
        return hashes;
    }

    /**
     * Formats bytes as uppercase two-digit hex with sep between them; the counter skips the
     * separator before the first byte. Example: ":" with {0x0A, 0xFF} gives "0A:FF", and an empty
     * array gives "".
     */
    public static String hexJoin(String sep, byte[] bytes) {
        StringBuilder out = new StringBuilder();
        int count = 0;

        for(byte b : bytes) {
            if (++count > 1) out.append(sep);
            out.append(String.format("%02X", b));
        }

        return out.toString();
    }
}
