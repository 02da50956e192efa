/*
 * Builds the intents that bring WebAppActivity forward and posts the notification that opens it.
 * getLaunchIntent reuses a running WebAppActivity by clearing any activities above it and handing
 * it the intent as a new intent. The url variant adds the open-URL action and extra, and
 * generateNotification wraps whichever intent it is given into a tappable, self-cancelling
 * notification.
 */
package com.lannoren.rpandbfuneralhome.c2dm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.lannoren.rpandbfuneralhome.R;
import com.lannoren.rpandbfuneralhome.WebAppActivity;

public class LauncherUtils {
    /**
     * There is one fixed id, so each new notification replaces the previous one instead of
     * stacking.
     */
    private static final int NOTIFICATION_ID = 1;

    public static Intent getLaunchIntent(Context context) {
        Intent intent = new Intent(context, WebAppActivity.class);
        // NEW_TASK lets a context that is not an activity, such as a broadcast receiver, start the
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    public static Intent getLaunchIntent(Context context, String url) {
        Intent intent = getLaunchIntent(context);
        intent.setAction(WebAppActivity.ACTION_OPEN_URL);
        intent.putExtra(WebAppActivity.EXTRA_OPEN_URL, url);
        return intent;
    }

    public static void generateNotification(Context context, String message, String title,
            Intent launchIntent) {
        // Request code 0 with FLAG_UPDATE_CURRENT makes all notifications share one PendingIntent
        // whose extras are overwritten by the latest launch intent. This matters when one message
        // carries a url and the next carries none.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification.Builder(context)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(title)
            .setContentText(message)
            .setContentIntent(contentIntent)
            .setAutoCancel(true)
            .build();
        NotificationManager manager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(NOTIFICATION_ID, notification);
    }
}
