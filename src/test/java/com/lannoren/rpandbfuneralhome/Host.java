package com.lannoren.rpandbfuneralhome;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.function.BooleanSupplier;

/** What Android and the C2DM service do for the app, played under Robolectric. */
public final class Host {
    public static final String SITE = "http://m.rpandbfuneralhome.example/rpandb/";

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Launches the activity that the manifest declares as MAIN/LAUNCHER, as the launcher does. */
    public static ActivityController<WebAppActivity> launch(Intent extras) {
        // This is null when the manifest declares no launcher activity, and putExtras then throws.
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return Robolectric.buildActivity(WebAppActivity.class, launch.putExtras(extras)).setup();
    }

    public static WebView webview(Activity activity) {
        return activity.findViewById(R.id.webview);
    }

    public static ShadowWebView web(Activity activity) {
        return shadowOf(webview(activity));
    }

    /** Delivers a C2DM broadcast (REGISTRATION or RECEIVE) to the app, as the C2DM service does. */
    public static void c2dm(String action, String key, String value) {
        // The action prefix and the package-name category are how C2DM addresses a broadcast to
        // one app.
        app().sendBroadcast(new Intent("com.google.android.c2dm.intent." + action)
            .addCategory(app().getPackageName()).putExtra(key, value));
        // Idling runs the receiver before returning. Work it hands to other threads still needs
        // await.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the work of the app's background threads shows, for 10 s at most. */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // Background threads post their results to the main looper, so each pass idles it as
            // well as sleeping.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The condition is checked again, so one met just at the deadline still passes.
        assertTrue("timed out", done.getAsBoolean());
    }
}
