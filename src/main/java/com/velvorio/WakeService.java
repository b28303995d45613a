/*
 * Runs as a foreground service that keeps a background thread waiting for new messages. onCreate
 * shows the ongoing notification, publishes itself through the static running and instance fields,
 * registers a default-network callback and starts the velvorio-wake thread. onDestroy reverses
 * these steps, setting stopRequested and interrupting the thread. waitOnLock gives that thread a
 * bounded sleep on a shared monitor, and the notification texts come from the velvorio_wake
 * preferences with German defaults.
 */
package com.velvorio;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import unnamed.NetworkWatcher;
import unnamed.WakeHelper;
import unnamed.WakeLoop;

/**
 * Vordergrunddienst, der im Hintergrund auf neue Nachrichten wartet.
 */
public final class WakeService extends Service {

    /**
     * Read across threads, hence volatile; cachedFlag is reset to null on every create.
     */
    public static volatile boolean running;
    public static volatile Boolean cachedFlag;
    public static volatile WakeService instance;
    public volatile boolean stopRequested;
    public Thread wakeThread;
    public NetworkWatcher networkCallback;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final Object lock = new Object();
    public volatile String lastStatus = "";

    /** Weckintervall in Sekunden, oder null, wenn der Rest zu kurz oder nicht unter der Grenze liegt. */
    public static Long computeWakeInterval(long remainingMs, long limitSec) {
        // Integer division truncates: 100000 ms with limit 300 gives 100 s and returns max(60, 80)
        // = 80; 50000 ms returns 60, the floor; 44999 ms is 44 s and returns null.
        long seconds = remainingMs / 1000L;
        if (seconds >= 45L && seconds < limitSec) {
            return Math.max(60L, seconds - 20L);
        }
        return null;
    }

    public final void startForegroundNotification() {
        SharedPreferences prefs = getSharedPreferences("velvorio_wake", 0);
        // Request codes 3 and 4 keep the two PendingIntents apart, and FLAG_UPDATE_CURRENT
        // replaces the intent of an existing one.
        PendingIntent openIntent = PendingIntent.getActivity(this, 3,
                new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent hideIntent = PendingIntent.getActivity(this, 4, WakeHelper.hideIntent(this),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // setVisibility(-1) is VISIBILITY_SECRET, which hides the notification on the lock screen.
        Notification notif = (new Notification.Builder(this, "velvorio_ready")).setSmallIcon(R.drawable.ic_stat_velvorio)
            .setContentTitle(prefs.getString("title", "Velvorio ist empfangsbereit"))
            .setContentText(prefs.getString("text", "Wartet im Hintergrund auf neue Nachrichten."))
            .setContentIntent(openIntent).addAction(
                (new Notification.Action.Builder(null, prefs.getString("hide", "Ausblenden"), hideIntent)).build()
            )
            .setOngoing(true).setShowWhen(false).setVisibility(-1).build();
        try {
            // From API 34 the form that takes a foreground service type is used; if the start
            // throws, the service stops itself instead of running without a notification.
            if (Build.VERSION.SDK_INT >= 34) startForeground(7702, notif, 512);
            else startForeground(7702, notif);
        } catch (Exception e) {
            stopSelf();
        }
    }

    /**
     * Returns on timeout, on notify on lock, or on interrupt; the swallowed exception clears the
     * interrupt status, so the thread must check stopRequested. A timeout of 0 waits until
     * notified.
     */
    public final void waitOnLock(long timeoutMs) {
        synchronized (lock) {
            try {
                lock.wait(timeoutMs);
            } catch (InterruptedException e) {
            }
        }
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // Start-only service; binding is refused.
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        WakeHelper.createChannel(this);
        startForegroundNotification();
        WakeService.running = true;
        WakeService.cachedFlag = null;
        WakeService.instance = this;
        ConnectivityManager cm = getSystemService(ConnectivityManager.class);
        if (cm != null) {
            NetworkWatcher cb = new NetworkWatcher(this);
            // If registration throws, networkCallback stays null and onDestroy skips
            // unregistering.
            try { cm.registerDefaultNetworkCallback(cb); this.networkCallback = cb; } catch (Exception e) { }
        }
        Thread t = new Thread(new WakeLoop(this, 0), "velvorio-wake");
        t.start();
        this.wakeThread = t;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        this.startForegroundNotification();
        if (!WakeHelper.isEnabled(this)) this.stopSelf();
        // 1 is START_STICKY, so the system recreates the service after killing it.
        return 1;
    }

    @Override
    public final void onDestroy() {
        // The flag is set before the interrupt so that the woken thread sees the stop request.
        this.stopRequested = true;
        WakeService.running = false;
        if (WakeService.instance == this) WakeService.instance = null;
        Thread t = this.wakeThread;
        if (t != null) t.interrupt();
        NetworkWatcher cb = this.networkCallback;
        if (cb != null) {
            try {
                ConnectivityManager cm = getSystemService(ConnectivityManager.class);
                if (cm != null) cm.unregisterNetworkCallback(cb);
            } catch (Exception e) { /* besser ohne Abmelden als Absturz */ }
        }
        super.onDestroy();
    }
}
