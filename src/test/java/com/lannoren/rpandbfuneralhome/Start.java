package com.lannoren.rpandbfuneralhome;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.lannoren.rpandbfuneralhome.c2dm.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.UUID;

import pmapi.PmApiServer;

/**
 * The start: launches the app under Robolectric as Android's launcher does, with the pm_api
 * stand-in on loopback, plays the C2DM service's part, and prints what a user would see.
 * Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        PmApiServer server = new PmApiServer();
        // This must come before launch, since launching starts the C2DM work that ends in calls to
        // pm_api.
        server.useAsProxy();
        WebAppActivity activity = Host.launch(new Intent()).get();
        WebView webview = Host.webview(activity);
        String url = Host.web(activity).getLastLoadedUrl();
        System.out.println("WebView loads: " + url);
        System.out.println("Splash showing: " + ShadowDialog.getLatestDialog().isShowing());

        // Launching asks C2DM for a registration, and the REGISTRATION broadcast below answers it.
        Intent request = shadowOf(activity.getApplication()).getNextStartedService();
        System.out.println("C2DM request: " + request.getAction() + " for " + request.getStringExtra("sender"));
        Host.c2dm("REGISTRATION", "registration_id", "device-" + UUID.randomUUID());
        // The id is saved only after pm_api accepts it, off the main thread.
        Host.await(() -> Prefs.get(activity).contains("deviceRegistrationID"));
        System.out.println("pm_api stand-in recorded: " + server.devices);

        // Robolectric loads no page, so the finish callback that closes the splash is called by
        // hand.
        Host.web(activity).getWebViewClient().onPageFinished(webview, url);
        System.out.println("Splash showing after the page finished: " + ShadowDialog.getLatestDialog().isShowing());
        // This also clears the proxy properties, which would otherwise stay set for later tests in
        // the same JVM.
        server.stop();
    }
}
