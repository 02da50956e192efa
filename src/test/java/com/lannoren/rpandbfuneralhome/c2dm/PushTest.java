/*
 * Runs the C2DM push path end to end under Robolectric. A launch sends the REGISTER request,
 * Host.c2dm plays the REGISTRATION and RECEIVE broadcasts, and the app's server calls reach a
 * loopback PmApiServer through the JVM's proxy properties. DeviceRegistrar reports each outcome
 * with a com.google.ctp.UPDATE_UI broadcast whose status extra is queued in statuses. nextStatus
 * consumes those statuses oldest first, so every step must take its own status before the next
 * step checks. The server is created in setUp and stopped in tearDown, which also clears the proxy
 * properties.
 */
package com.lannoren.rpandbfuneralhome.c2dm;

import static com.lannoren.rpandbfuneralhome.Host.SITE;
import static com.lannoren.rpandbfuneralhome.Host.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.android.c2dm.C2DMessaging;
import com.lannoren.rpandbfuneralhome.Host;
import com.lannoren.rpandbfuneralhome.R;
import com.lannoren.rpandbfuneralhome.WebAppActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import pmapi.PmApiServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private PmApiServer server;
    /**
     * Holds the status extras of UPDATE_UI broadcasts, oldest first. The receiver fills it while
     * the main looper idles, and nextStatus drains it.
     */
    private final List<Integer> statuses = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new PmApiServer();
        server.useAsProxy();
        app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without a status extra is recorded as 0.
                statuses.add(intent.getIntExtra(DeviceRegistrar.STATUS_EXTRA, 0));
            }
        }, new IntentFilter("com.google.ctp.UPDATE_UI"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private int nextStatus() {
        // Waits up to 10 s, idling the main looper so the registrar's background result is
        // delivered, then removes the oldest status.
        Host.await(() -> !statuses.isEmpty());
        return statuses.remove(0);
    }

    private ActivityController<WebAppActivity> launchAndRegister(String id) {
        ActivityController<WebAppActivity> launched = Host.launch(new Intent());
        // The launch must have started a C2DM REGISTER service request carrying the app's sender
        // id.
        Intent request = shadowOf(launched.get().getApplication()).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTER", request.getAction());
        assertEquals(DeviceRegistrar.SENDER_ID, request.getStringExtra("sender"));
        // Answering with a registration id must end in REGISTERED_STATUS once the server accepts
        // the id.
        Host.c2dm("REGISTRATION", "registration_id", id);
        assertEquals(DeviceRegistrar.REGISTERED_STATUS, nextStatus());
        return launched;
    }

    @Test
    public void registrationOnResumeReachesTheServer() throws Exception {
        ActivityController<WebAppActivity> launched = launchAndRegister("device-1");
        // The server keeps the params of the register call, so viewuid shows what the app sent.
        assertEquals("rpandb", server.devices.get("device-1").getString("viewuid"));
        assertEquals("device-1", Prefs.get(app()).getString("deviceRegistrationID", null));
        // The id is kept twice: in the app's default prefs and in the C2DM library's own prefs.
        assertEquals("device-1", C2DMessaging.getRegistrationId(app()));

        // After the server's records are cleared, a pause and resume must register the stored id
        // with the server again, without a new C2DM REGISTER request.
        server.devices.clear();
        launched.pause().resume();
        assertEquals(DeviceRegistrar.REGISTERED_STATUS, nextStatus());
        assertTrue(server.devices.containsKey("device-1"));
        assertNull(shadowOf(launched.get().getApplication()).getNextStartedService());
    }

    @Test
    public void unregistrationTellsTheServerAndForgetsTheId() {
        launchAndRegister("device-2");
        // A REGISTRATION broadcast with the unregistered extra must remove the device on the
        // server and clear both stored ids; the C2DM prefs then read as the empty default.
        Host.c2dm("REGISTRATION", "unregistered", app().getPackageName());
        assertEquals(DeviceRegistrar.UNREGISTERED_STATUS, nextStatus());
        assertFalse(server.devices.containsKey("device-2"));
        assertNull(Prefs.get(app()).getString("deviceRegistrationID", null));
        assertEquals("", C2DMessaging.getRegistrationId(app()));

        // An error broadcast is expected to be logged under the C2DM tag and to send nothing to
        // the server.
        Host.c2dm("REGISTRATION", "error", "SERVICE_NOT_AVAILABLE");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("C2DM");
        assertEquals("Error: SERVICE_NOT_AVAILABLE", logs.get(logs.size() - 1).msg);
        assertTrue(server.devices.isEmpty());
    }

    @Test
    public void messageRaisesNotificationThatOpensTheApp() {
        NotificationManager manager = app().getSystemService(NotificationManager.class);
        // A RECEIVE with a url extra must raise a notification titled with the app name, whose
        // content intent opens WebAppActivity on that url.
        Host.c2dm("RECEIVE", "url", SITE + "services");
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(app().getString(R.string.app_name), shadowOf(notification).getContentTitle());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(WebAppActivity.class.getName(), open.getComponent().getClassName());
        WebAppActivity activity = Robolectric.buildActivity(WebAppActivity.class, open).setup().get();
        assertEquals(SITE + "services", Host.web(activity).getLastLoadedUrl());

        Host.c2dm("RECEIVE", "message", "Visitation at 5 pm");
        // The second message replaces the first, since LauncherUtils posts every notification
        // under one id. With no url extra, its intent carries no EXTRA_OPEN_URL.
        notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Visitation at 5 pm", shadowOf(notification).getContentText());
        open = shadowOf(notification.contentIntent).getSavedIntent();
        assertNull(open.getStringExtra(WebAppActivity.EXTRA_OPEN_URL));
    }

    @Test
    public void positionIsSentOnlyForARegisteredDevice() throws Exception {
        // Before any registration there is no device id, so sending a position must give
        // ERROR_STATUS.
        DeviceRegistrar.sendPosition(app(), 2.35, 48.85);
        assertEquals(DeviceRegistrar.ERROR_STATUS, nextStatus());
        launchAndRegister("device-3");
        DeviceRegistrar.sendPosition(app(), 2.35, 48.85);
        assertEquals(DeviceRegistrar.REGISTERED_STATUS, nextStatus());
        // The second argument comes back as the latitude, so sendPosition takes longitude before
        // latitude.
        assertEquals("48.85", server.devices.get("device-3").getJSONArray("positions")
            .getJSONObject(0).getString("latitude"));
    }

    @Test
    public void serverErrorOnRegistrationIsReported() {
        // A null id must end in ERROR_STATUS and leave deviceRegistrationID unset; the loopback
        // server rejects any call without a registration_id.
        DeviceRegistrar.registerWithServer(app(), null);
        assertEquals(DeviceRegistrar.ERROR_STATUS, nextStatus());
        assertFalse(Prefs.get(app()).contains("deviceRegistrationID"));
    }
}
