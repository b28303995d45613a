/*
 * Robolectric tests that act as the Dart side of MainActivity. Calls go in through the engine's
 * messenger, the main looper is idled so posted answers arrive, and a Recorder collects what comes
 * back. Each test starts a fresh activity whose velvorio/background calls toward Dart are logged
 * in the shared dart Recorder, together with the reply handle the test can answer. The tests cover
 * the secure flag, documents, the legacy store, signing hashes, install statuses, location, push
 * and the wake service.
 */
package com.velvorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBroadcastPendingResult;
import org.robolectric.util.ReflectionHelpers;

import unnamed.ChannelResult;
import unnamed.PlatformChannel;
import unnamed.PushBridge;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * The package name with .INSTALL_STATUS added, the action the install receiver filters on.
     */
    private static final String STATUS = "com.velvorio.INSTALL_STATUS";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private SharedPreferences push;
    private final Recorder dart = new Recorder();

    @Before
    public void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        activity.engine.executor.messenger.setDartHandler("velvorio/background", dart);
        push = activity.getSharedPreferences("velvorio_push", 0);
    }

    /**
     * Prefixes velvorio/, so call("files", "pick", null) reaches velvorio/files.
     */
    private Recorder call(String channel, String method, Object arguments) {
        return Recorder.call(activity, "velvorio/" + channel, method, arguments);
    }

    /**
     * Runs everything queued on the main looper, so answers posted to it arrive before the next
     * assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads bit 8192 of the window flags, which this file expects to be set at launch and cleared
     * after setProtected false.
     */
    private static boolean secure(MainActivity activity) {
        return (activity.getWindow().getAttributes().flags & 8192) != 0;
    }

    /**
     * Waits for an empty task on ioExecutor, then idles the main looper; it is called after write,
     * copy and install before checking their effects.
     */
    private void runIo() throws Exception {
        activity.ioExecutor.submit(() -> null).get();
        idle();
    }

    /**
     * The last broadcast sent so far, used to check what went to the distributor or the installer.
     */
    private Intent sent() {
        List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    @Test
    public void startsSecureUntilProtectionIsTurnedOff() {
        // Protection is on at launch, and the install status receiver is already registered.
        assertTrue(secure(activity));
        assertTrue(shadowOf(activity.getApplication()).hasReceiverForIntent(new Intent(STATUS)));
        call("secure", "setProtected", Map.of("enabled", false));
        assertFalse(secure(activity));
        // A new activity built after the switch also starts without the flag.
        assertFalse(secure(Robolectric.buildActivity(MainActivity.class).setup().get()));
    }

    @Test
    public void filesArePickedCreatedWrittenAndCopied() throws Exception {
        File source = File.createTempFile("source", null), document = File.createTempFile("doc", null);
        Files.writeString(source.toPath(), "hallo");
        String uri = Uri.fromFile(document).toString();
        // The cursor row supplies the display name and size that the pick answer reports.
        RoboCursor provider = new RoboCursor();
        provider.setResults(new Object[][]{{"notiz.txt", 5L}});
        shadowOf(activity.getContentResolver()).setCursor(provider);
        Recorder pick = call("files", "pick", null);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        // A second pick while the first is still open is refused as busy.
        assertEquals("error busy", call("files", "pick", null).last());
        // Result code -1 with the document uri answers the first pick with uri, name, size and a
        // default mime type.
        activity.onActivityResult(7101, -1, new Intent().setData(Uri.parse(uri)));
        assertEquals(List.of(Map.of("uri", uri, "name", "notiz.txt", "size", 5L, "mime", "application/octet-stream")), pick.got);

        Recorder create = call("files", "create", Map.of("name", "notiz.txt", "mime", "text/plain"));
        activity.onActivityResult(7102, -1, new Intent().setData(Uri.parse(uri)));
        assertEquals(uri, create.last());

        // Writes the source text into the document, then copies the document back into the cache;
        // copy answers with the path of the new file.
        call("files", "write", Map.of("uri", uri, "path", source.getPath()));
        runIo();
        assertEquals("hallo", Files.readString(document.toPath()));
        Recorder copy = call("files", "copy", Map.of("uri", uri, "name", "kopie.txt"));
        runIo();
        assertEquals("hallo", Files.readString(new File((String) copy.last()).toPath()));

        // Once the activity is destroyed and its executor has finished, the picked folder must be
        // gone.
        controller.pause().stop().destroy();
        activity.ioExecutor.awaitTermination(5, TimeUnit.SECONDS);
        assertFalse(new File(activity.getCacheDir(), "picked").exists());
    }

    @Test
    public void legacyStoreReadsAndClearsItsEntries() {
        SharedPreferences store = activity.getSharedPreferences("FlutterSecureStorage", 0);
        // One prefixed entry, one foreign entry and the keyset entry. Read must return only pin,
        // and clear must leave only other.
        store.edit().putString(activity.secureStorageKey + "pin", "1234").putString("other", "bleibt").putString(activity.keysetPrefName, "k").commit();
        assertEquals(Map.of("pin", "1234"), call("legacy_store", "read", null).last());
        call("legacy_store", "clear", null);
        assertEquals(Map.of("other", "bleibt"), store.getAll());
    }

    @Test
    public void signaturesAreColonSeparatedSha256() throws Exception {
        // A signing info with one two-byte signature; the answer must be a single colon-separated
        // hex string.
        SigningInfo signing = ReflectionHelpers.callConstructor(SigningInfo.class);
        shadowOf(signing).setSignatures(new Signature[]{new Signature(new byte[]{0x0A, (byte) 0xFF})});
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo("com.velvorio").signingInfo = signing;
        assertEquals(List.of("42:8F:6D:7E:89:A1:B3:45:22:1F:88:DB:8A:F7:43:89:65:37:30:F0:48:72:4E:0D:AB:EC:E6:99:90:D6:B7:BE"),
                call("update", "signatures", null).last());
    }

    /**
     * Sends an install for an empty temporary apk and waits until it is committed.
     */
    private Recorder install() throws Exception {
        Recorder call = new Recorder();
        // Robolectric reports each commit at once, with no status: status() plays the system.
        activity.unregisterReceiver(activity.installReceiver);
        activity.engine.executor.messenger.send("velvorio/update", "install", Map.of("path", File.createTempFile("app", ".apk").getPath()), call);
        runIo();
        assertEquals(STATUS, sent().getAction());
        // Registers the receiver again so status() can drive it.
        activity.registerReceiver(activity.installReceiver, new IntentFilter(STATUS), 4);
        return call;
    }

    /**
     * Broadcasts a status the way the installer would, with a confirm intent for the user-action
     * case.
     */
    private void status(int status) {
        activity.sendBroadcast(new Intent(STATUS).setPackage("com.velvorio").putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(Intent.EXTRA_INTENT, new Intent("confirm")));
        idle();
    }

    @Test
    public void installIsAnsweredOnce() throws Exception {
        Recorder installed = install();
        // While the first install waits, a second one is refused as busy.
        assertEquals("error busy", call("update", "install", Map.of("path", "x")).last());
        // User action opens the confirm activity without answering; two success broadcasts still
        // yield a single "installed".
        status(PackageInstaller.STATUS_PENDING_USER_ACTION);
        assertEquals("confirm", shadowOf(activity).getNextStartedActivity().getAction());
        status(PackageInstaller.STATUS_SUCCESS);
        status(PackageInstaller.STATUS_SUCCESS);
        assertEquals(List.of("installed"), installed.got);
        // A new install is allowed because the callback was cleared; an invalid status ends it
        // with an error.
        Recorder failed = install();
        status(PackageInstaller.STATUS_FAILURE_INVALID);
        assertEquals(List.of("error failed"), failed.got);

        // No final status arrives: the sessions are abandoned, and after resume and 2.5 s of
        // looper time the call is answered "aborted".
        Recorder abandoned = install();
        status(PackageInstaller.STATUS_PENDING_USER_ACTION);
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        for (PackageInstaller.SessionInfo session : installer.getMySessions()) installer.abandonSession(session.getSessionId());
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(List.of("aborted"), abandoned.got);
    }

    @Test
    public void locationAsksForPermissionThenAnswersOnce() {
        String[] permissions = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
        // With no permission granted, the request asks under code 4711 and waits.
        Recorder located = call("location", "getLocation", null);
        assertEquals(4711, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Only coarse is granted, and the results mark fine as denied; that is enough to get a
        // fix.
        shadowOf(activity.getApplication()).grantPermissions(permissions[1]);
        activity.onRequestPermissionsResult(4711, permissions, new int[]{-1, 0});
        // A fix with only latitude set reports 0.0 for longitude and accuracy.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(52.5);
        shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(location);
        idle();
        assertEquals(List.of(Map.of("latitude", 52.5, "longitude", 0.0, "accuracy", 0.0)), located.got);

        // With both permissions denied, a new request ends with the "denied" error.
        shadowOf(activity.getApplication()).denyPermissions(permissions);
        Recorder denied = call("location", "getLocation", null);
        activity.onRequestPermissionsResult(4711, permissions, new int[]{-1, -1});
        assertEquals("error denied", denied.last());
    }

    /**
     * Makes one distributor resolvable, registers with the first one listed, and returns the
     * stored token.
     */
    private String register() {
        ResolveInfo distributor = new ResolveInfo();
        distributor.activityInfo = new ActivityInfo();
        distributor.activityInfo.packageName = "org.distributor";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent("org.unifiedpush.android.distributor.REGISTER"), distributor);
        call("background", "register", Map.of("distributor", ((List) call("background", "distributors", null).last()).get(0)));
        return push.getString("token", null);
    }

    /**
     * Delivers a connector broadcast straight to PushReceiver, carrying the given token and
     * endpoint e1.
     */
    private void receive(String action, String token) {
        new PushReceiver().onReceive(activity, new Intent("org.unifiedpush.android.connector." + action).putExtra("token", token).putExtra("endpoint", "e1"));
        idle();
    }

    @Test
    public void registrationAndEndpointsNeedTheStoredToken() {
        // The register broadcast must go to the distributor package with the stored token and this
        // app's package.
        String token = register();
        assertEquals(List.of("org.unifiedpush.android.distributor.REGISTER", "org.distributor", token, "com.velvorio"),
                List.of(sent().getAction(), sent().getPackage(), sent().getStringExtra("token"), sent().getStringExtra("application")));
        // An endpoint sent under a wrong token is ignored; only the matching one is stored and
        // forwarded to Dart.
        receive("NEW_ENDPOINT", "other");
        receive("NEW_ENDPOINT", token);
        assertEquals("e1", push.getString("endpoint", null));
        // A registration failure drops the stored endpoint and tells Dart the endpoint is now
        // null.
        receive("REGISTRATION_FAILED", token);
        assertEquals(List.of("endpoint e1", "endpoint null"), dart.got);
        assertFalse(push.contains("endpoint"));

        // Unregister sends the stored token to the distributor and then forgets it.
        call("background", "unregister", null);
        assertEquals(List.of("org.unifiedpush.android.distributor.UNREGISTER", token), List.of(sent().getAction(), sent().getStringExtra("token")));
        assertFalse(push.contains("token"));
    }

    /**
     * Sends a message under the stored token and returns the first receiver's pending result, so
     * the test can see when the broadcast is finished.
     */
    private ShadowBroadcastPendingResult message() {
        Intent message = new Intent("org.unifiedpush.android.connector.MESSAGE").setPackage("com.velvorio")
                .putExtra("token", push.getString("token", null)).putExtra("id", "m1");
        activity.sendBroadcast(message);
        idle();
        return Shadow.extract(shadowOf(shadowOf(activity.getApplication()).getReceiversForIntent(message).get(0)).getOriginalPendingResult());
    }

    @Test
    public void messageIsAckedAndFinishedOnce() {
        register();
        ShadowBroadcastPendingResult pending = message();
        // The message is acknowledged to the distributor by its id and passed to Dart.
        assertEquals(List.of("org.unifiedpush.android.distributor.MESSAGE_ACK", "m1"), List.of(sent().getAction(), sent().getStringExtra("id")));
        assertEquals("push null", dart.last());
        // The broadcast stays open until Dart replies; after the reply and 10 s of looper time it
        // is finished.
        assertFalse(pending.getFuture().isDone());
        dart.reply.success(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(pending.getFuture().isDone());

        activity.finish();
        controller.pause().stop().destroy();
        assertEquals("uiClosed null", dart.last());
        // With no channel left, a message still gets finished and brings the channel back.
        PushBridge.channel = null;
        assertTrue(message().getFuture().isDone());
        assertTrue(PushBridge.channel != null);
    }

    /**
     * Polls up to 100 times, 20 ms apart, running meanwhile on each round. The wake loop works on
     * its own thread, so a single idle is not enough.
     */
    private void awaitDart(String call, Runnable meanwhile) throws InterruptedException {
        for (int i = 0; i < 100 && !dart.got.contains(call); i++) {
            meanwhile.run();
            Thread.sleep(20);
            idle();
        }
        assertTrue(dart.got.contains(call));
    }

    @Test
    public void wakeServiceShowsItsTextsAsksDartAndStops() throws Exception {
        // Enabling with a title and text starts the foreground service, which is then built from
        // that start intent.
        call("background", "setWake", Map.of("enabled", true, "title", "Bereit", "text", "Wartet"));
        var service = Robolectric.buildService(WakeService.class, shadowOf(activity.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(List.of("Bereit", "Wartet", "velvorio_ready"), List.of(shown.extras.getString(Notification.EXTRA_TITLE),
                shown.extras.getString(Notification.EXTRA_TEXT), shown.getChannelId()));

        // The first wake question; answering it with 100000 makes the loop sleep 80 s.
        awaitDart("wake ", () -> { });
        dart.reply.success(100_000);
        // A network arrival sets online and wakes the loop early, so the next question carries
        // online within about 2 s.
        awaitDart("wake online", () -> service.get().networkCallback.onAvailable(null));
        // Disabling and then delivering a start command makes the service stop itself; destroying
        // it must end the wake thread.
        call("background", "setWake", Map.of("enabled", false));
        service.startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        service.get().wakeThread.join(5000);
        assertFalse(service.get().wakeThread.isAlive());

        // With 900 as the second argument, 44999 gives null, 45000 gives 60, 100000 gives 80 and
        // 900000 gives null.
        assertEquals(Arrays.asList(null, 60L, 80L, null), Arrays.asList(WakeService.computeWakeInterval(44_999, 900),
                WakeService.computeWakeInterval(45_000, 900), WakeService.computeWakeInterval(100_000, 900), WakeService.computeWakeInterval(900_000, 900)));
    }

    /** Plays the Dart side: records the answers it gets, and the calls with their reply. */
    static final class Recorder implements ChannelResult, PlatformChannel.Handler {

        /**
         * Entries in arrival order: values as they are, errors as "error" plus the code, and app
         * calls as the method plus its arguments.
         */
        final List<Object> got = new ArrayList<>();
        /**
         * The result handle of the latest call the app made toward Dart, so a test can answer it.
         */
        ChannelResult reply;

        /**
         * Sends one call through the activity's messenger and idles the main looper before
         * returning.
         */
        static Recorder call(MainActivity activity, String channel, String method, Object arguments) {
            Recorder recorder = new Recorder();
            activity.engine.executor.messenger.send(channel, method, arguments, recorder);
            shadowOf(Looper.getMainLooper()).idle();
            return recorder;
        }

        Object last() {
            return got.get(got.size() - 1);
        }

        public void success(Object result) {
            got.add(result);
        }

        public void error(String code, String message, Object details) {
            got.add("error " + code);
        }

        public void notImplemented() {
            got.add("notImplemented");
        }

        public void onMethodCall(String method, Object arguments, ChannelResult result) {
            got.add(method + " " + arguments);
            reply = result;
        }
    }
}
