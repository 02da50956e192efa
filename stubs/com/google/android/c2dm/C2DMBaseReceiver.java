/*
 * Stand-in for the C2DM client library's receiver base class (the library itself is not served).
 * It turns C2DM's REGISTRATION and RECEIVE broadcasts into the callbacks an app overrides,
 * and keeps the registration id for C2DMessaging.getRegistrationId.
 */
package com.google.android.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;

public abstract class C2DMBaseReceiver extends BroadcastReceiver {
    static final String REGISTRATION_ACTION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String RECEIVE_ACTION = "com.google.android.c2dm.intent.RECEIVE";
    private static final String TAG = "C2DM";

    private final String senderId;

    public C2DMBaseReceiver(String senderId) {
        this.senderId = senderId;
    }

    protected abstract void onMessage(Context context, Intent intent);

    public abstract void onError(Context context, String errorId);

    /**
     * The C2DM library stores the id itself after onRegistered returns. This stub stores it only
     * in this body, so an override that skips super leaves getRegistrationId empty.
     */
    public void onRegistered(Context context, String registrationId) throws IOException {
        C2DMessaging.prefs(context).edit().putString(C2DMessaging.REGISTRATION_ID, registrationId).commit();
    }

    public void onUnregistered(Context context) {
        C2DMessaging.prefs(context).edit().remove(C2DMessaging.REGISTRATION_ID).commit();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (RECEIVE_ACTION.equals(intent.getAction())) {
            onMessage(context, intent);
        } else if (REGISTRATION_ACTION.equals(intent.getAction())) {
            String registrationId = intent.getStringExtra("registration_id");
            String error = intent.getStringExtra("error");
            if (intent.getStringExtra("unregistered") != null) {
                onUnregistered(context);
            } else if (error != null) {
                onError(context, error);
            } else if (registrationId != null) {
                try {
                    onRegistered(context, registrationId);
                } catch (IOException e) {
                    Log.e(TAG, "Registration of sender " + senderId + " failed", e);
                }
            }
        }
    }
}
