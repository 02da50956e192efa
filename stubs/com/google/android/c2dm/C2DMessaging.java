/*
 * Stand-in for the C2DM client library's entry point (the library itself is not served).
 * register() sends C2DM's REGISTER request to the Google services package; the answer comes
 * back as a REGISTRATION broadcast that C2DMBaseReceiver handles.
 */
package com.google.android.c2dm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class C2DMessaging {
    static final String REGISTRATION_ID = "dm_registration";

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("com.google.android.c2dm", Context.MODE_PRIVATE);
    }

    public static void register(Context context, String senderId) {
        Intent request = new Intent("com.google.android.c2dm.intent.REGISTER");
        request.setPackage("com.google.android.gsf");
        request.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
        request.putExtra("sender", senderId);
        context.startService(request);
    }

    public static String getRegistrationId(Context context) {
        return prefs(context).getString(REGISTRATION_ID, "");
    }
}
