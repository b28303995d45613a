/*
 * Launches MainActivity under Robolectric with a launcher intent, then stands in for Dart by
 * sending three channel calls to it. Before each call it prints whether the window's secure bit is
 * set, then prints the call and the last reply from AppTest.Recorder.
 */
package com.velvorio;

import android.content.Intent;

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
        print(activity, "velvorio/secure", "setProtected", Map.of("enabled", false));
        print(activity, "velvorio/update", "signatures", null);
        print(activity, "velvorio/background", "distributors", null);
    }

    private static void print(MainActivity activity, String channel, String method, Object arguments) {
        // The flag is read before the next line makes the call, so a change made by setProtected
        // shows only in a later print.
        System.out.println("window secure: " + ((activity.getWindow().getAttributes().flags & 8192) != 0));
        System.out.println(channel + " " + method + " " + arguments + " -> " + AppTest.Recorder.call(activity, channel, method, arguments).last());
    }
}
