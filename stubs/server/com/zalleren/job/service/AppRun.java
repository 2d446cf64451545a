/*
 * Starts the app here, where Robolectric is its Android host: the launcher activity from the manifest,
 * as Android starts it, then the screens that a user reaches from it, against the stand-in server.
 * Prints what each screen shows.
 * Run: mvn test -Dtest=AppRun
 */
package com.zalleren.job.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.zalleren.job.R;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppRun {

    @Test
    public void start() throws Exception {
        StandInServer server = new StandInServer();
        System.out.println("stand-in server: " + server.start());
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity main = open(launch);
        Activity html = open(shadowOf(main).getNextStartedActivity());
        System.out.println("agreement page: " + shadowOf((WebView) html.findViewById(R.id.html_webview)).getLastLoadedUrl());
        html.findViewById(R.id.confirm_agree).performClick();
        System.out.println("agreed");
        Activity home = open(shadowOf(html).getNextStartedActivity());
        WebView webView = home.findViewById(R.id.wv_main);
        until(() -> shadowOf(webView).getLastLoadedUrl() != null);
        System.out.println("home page: " + shadowOf(webView).getLastLoadedUrl());
        server.stop();
    }

    /** Runs the main looper, where the app's requests answer, until done holds (at most 10 s). */
    public static void until(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static Activity open(Intent intent) throws ClassNotFoundException {
        System.out.println("screen: " + intent.getComponent().getShortClassName());
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }
}
