/*
 * Handles C2DM callbacks for DeviceRegistrar.SENDER_ID: incoming messages become notifications,
 * and registration changes are passed on to the app server through DeviceRegistrar.
 */
package com.lannoren.rpandbfuneralhome.c2dm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lannoren.rpandbfuneralhome.R;
import com.google.android.c2dm.C2DMBaseReceiver;

import java.io.IOException;

public class C2DMReceiver extends C2DMBaseReceiver {
    /**
     * Gives the base class the sender id this receiver serves.
     */
    public C2DMReceiver() {
        super(DeviceRegistrar.SENDER_ID);
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        // A message without extras is dropped. A non-empty url extra makes the notification open
        // that URL; otherwise it uses the default launch intent. The message text may be null.
        if (extras != null)
        {
            String message = extras.getString("message");
            String url = extras.getString("url");
            Log.d("C2DM", "message received: " + message);
            Intent launchIntent;
            if (!TextUtils.isEmpty(url)) {
              launchIntent = LauncherUtils.getLaunchIntent(context, url);
              Log.d("C2DM", "url received: " + url);
            } else {
              launchIntent = LauncherUtils.getLaunchIntent(context);
            }
            LauncherUtils.generateNotification(context, message,
                context.getString(R.string.app_name), launchIntent);
        }
    }

    @Override
    public void onError(Context context, String errorId) {
        Log.e("C2DM", "Error: " + errorId);
    }

    @Override
    public void onRegistered(Context context, String registrationId) throws IOException {
        Log.d("C2DM", "registrationId: " + registrationId);

        // Server registration runs on its own thread, so this returns before the server replies.
        DeviceRegistrar.registerWithServer(context, registrationId);

        super.onRegistered(context, registrationId);
    }

    @Override
    public void onUnregistered(Context context) {
        // Reads the id that registerWithServer stores; it is null if server registration never
        // succeeded, and that null is passed on.
        String deviceRegistrationID =
            Prefs.get(context).getString("deviceRegistrationID", null);
        DeviceRegistrar.unregisterWithServer(context, deviceRegistrationID);
        super.onUnregistered(context);
    }
}
