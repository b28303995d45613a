package com.velvorio;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts MainActivity as the launcher would and plays the Dart side: `mvn -q test -Dtest=Start`. */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.velvorio");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        System.out.println("window secure: " + ((activity.getWindow().getAttributes().flags & 8192) != 0));
        call(activity, "velvorio/secure", "setProtected", Map.of("enabled", false));
        System.out.println("window secure: " + ((activity.getWindow().getAttributes().flags & 8192) != 0));
        call(activity, "velvorio/update", "signatures", null);
        call(activity, "velvorio/background", "distributors", null);
    }

    private static void call(MainActivity activity, String channel, String method, Object arguments) {
        Recorder reply = new Recorder();
        activity.engine.executor.messenger.send(channel, method, arguments, reply);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(channel + " " + method + " " + arguments + " -> " + reply.last());
    }
}
