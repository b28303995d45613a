/*
 * Handles UnifiedPush connector broadcasts for four actions, each ignored unless its token extra
 * equals the "token" stored in the velvorio_push preferences. A new endpoint is saved there;
 * unregistration and registration failure remove it. Each change is then posted on the main looper
 * as an "endpoint" call, with the value or null, when PushBridge.channel exists. A message is
 * acknowledged to the stored distributor package, and then the broadcast goes async. The "push"
 * call's reply and a 9-second delayed action both lead to the same finish step, which shares a
 * DoneFlag with the PendingResult.
 */
package com.velvorio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import unnamed.ChannelPost;
import unnamed.DelayedAction;
import unnamed.DoneFlag;
import unnamed.IndexedAction;
import unnamed.PlatformChannel;
import unnamed.PushBridge;

/**
 * UnifiedPush-Empfaenger: verarbeitet neue Endpunkte, Abmeldungen und eingehende Nachrichten.
 */
public final class PushReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        Context appCtx = context.getApplicationContext();
        String action = intent.getAction();
        // A broadcast with no action, or with an action not listed below, has no effect.
        if (action == null) return;
        switch (action) {
            case "org.unifiedpush.android.connector.NEW_ENDPOINT": {
                String token = intent.getStringExtra("token");
                String endpoint = intent.getStringExtra("endpoint");
                SharedPreferences prefs = appCtx.getSharedPreferences("velvorio_push", 0);
                // Rejects broadcasts for any registration but the current one; when no token is
                // stored, every broadcast is rejected.
                if (token == null || !token.equals(prefs.getString("token", null))) return;
                if (endpoint == null) return;
                // The endpoint is stored before the channel check, so it is kept even when no
                // engine is attached.
                prefs.edit().putString("endpoint", endpoint).apply();
                PlatformChannel ch = PushBridge.channel;
                if (ch == null) return;
                new Handler(Looper.getMainLooper()).post(new ChannelPost(ch, "endpoint", endpoint, null, 4));
                return;
            }
            case "org.unifiedpush.android.connector.UNREGISTERED": {
                String token = intent.getStringExtra("token");
                SharedPreferences prefs = appCtx.getSharedPreferences("velvorio_push", 0);
                if (token == null || !token.equals(prefs.getString("token", null))) return;
                // Unregistration and registration failure both remove the stored endpoint and
                // report null, so the app side sees no endpoint in either case.
                prefs.edit().remove("endpoint").apply();
                PlatformChannel ch = PushBridge.channel;
                if (ch == null) return;
                new Handler(Looper.getMainLooper()).post(new ChannelPost(ch, "endpoint", null, null, 4));
                return;
            }
            case "org.unifiedpush.android.connector.MESSAGE": {
                SharedPreferences prefs = appCtx.getSharedPreferences("velvorio_push", 0);
                String token = intent.getStringExtra("token");
                if (token == null || !token.equals(prefs.getString("token", null))) return;
                String msgId = intent.getStringExtra("id");
                // The acknowledgement is sent only when both a message id and a stored distributor
                // exist; setPackage limits the broadcast to that distributor.
                if (msgId != null) {
                    String dist = prefs.getString("distributor", null);
                    if (dist != null) {
                        Intent ack = new Intent("org.unifiedpush.android.distributor.MESSAGE_ACK");
                        ack.setPackage(dist);
                        ack.putExtra("token", token);
                        ack.putExtra("id", msgId);
                        appCtx.sendBroadcast(ack);
                    }
                }
                // goAsync keeps the broadcast open after onReceive returns; every path below
                // passes pending on to finish.
                final PendingResult pending = this.goAsync();
                final Handler handler = new Handler(Looper.getMainLooper());
                final DoneFlag delivered = new DoneFlag();
                IndexedAction finish = new IndexedAction(14, delivered, pending);
                IndexedAction reply = new IndexedAction(15, handler, finish);
                PlatformChannel ch0 = PushBridge.channel;
                // With no channel, PushBridge.ensureEngine is called with the application context
                // and the broadcast is finished at once; no "push" call is posted.
                if (ch0 == null) {
                    PushBridge.ensureEngine(appCtx);
                    finish.invoke();
                    return;
                }
                new Handler(Looper.getMainLooper()).post(new ChannelPost(ch0, "push", null, reply, 4));
                // A fallback that runs finish after 9000 ms, so the broadcast is released even
                // when no reply arrives.
                handler.postDelayed(new DelayedAction(finish, 0), 9000L);
                return;
            }
            case "org.unifiedpush.android.connector.REGISTRATION_FAILED": {
                String token = intent.getStringExtra("token");
                SharedPreferences prefs = appCtx.getSharedPreferences("velvorio_push", 0);
                if (token == null || !token.equals(prefs.getString("token", null))) return;
                prefs.edit().remove("endpoint").apply();
                PlatformChannel ch = PushBridge.channel;
                if (ch == null) return;
                new Handler(Looper.getMainLooper()).post(new ChannelPost(ch, "endpoint", null, null, 4));
                return;
            }
        }
    }
}
