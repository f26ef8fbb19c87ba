/*
 * Posts the app's two kinds of notification through one builder, which makes the channel on newer
 * Android. Both kinds open LockScreen with the SCAN_NOTIFICATION extra. The ongoing notification
 * always uses id 1 and so replaces itself. Each infection takes the next id from a counter, so
 * several findings stay visible at once.
 */
package com.nortatix.venkasuremobilesecurity.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.nortatix.venkasuremobilesecurity.LockScreen;
import com.nortatix.venkasuremobilesecurity.R;
import com.nortatix.venkasuremobilesecurity.utils.Constants;

import java.io.File;

/**
 * The app's notifications: the ongoing one that leads to the antivirus screen, and one for each
 * infection found.
 */
public class MSNotificationManager {
    private static final int PERSISTENT_NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "msecure";
    /**
     * Starts at 2 so infections never replace the ongoing notification with id 1. The counter is
     * static, so it starts again at 2 when the process restarts.
     */
    private static int nextInfectionId = 2;

    private static Notification.Builder builder(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android O a channel is required. Creating one with an existing id leaves that
        // channel in place, so calling this every time is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            return new Notification.Builder(context, CHANNEL_ID);
        }
        return new Notification.Builder(context);
    }

    private static PendingIntent openAntivirus(Context context) {
        // NEW_TASK is needed because the start comes from a notification, not from an activity.
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent.
        Intent intent = new Intent(context, LockScreen.class);
        intent.putExtra(Constants.SCAN_NOTIFICATION, true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static void showPersistentNotification(Context context) {
        // Ongoing, so the user cannot swipe it away.
        Notification notification = builder(context)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.protected_status))
                .setContentIntent(openAntivirus(context))
                .setOngoing(true)
                .build();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .notify(PERSISTENT_NOTIFICATION_ID, notification);
    }

    public static void showInfectionNotification(Context context, File file, String signatureName) {
        // A null file gives empty text. Auto-cancel removes the notification once it is tapped.
        Notification notification = builder(context)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(context.getString(R.string.infection_found, signatureName))
                .setContentText(file == null ? "" : file.getAbsolutePath())
                .setContentIntent(openAntivirus(context))
                .setAutoCancel(true)
                .build();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .notify(nextInfectionId++, notification);
    }
}
