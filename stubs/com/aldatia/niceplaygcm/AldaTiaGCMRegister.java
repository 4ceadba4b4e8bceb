/*
 * Stand-in for the maker's push and local notification module. Push registration keeps a made-up
 * registration id (there is no push service here); local notifications are real: posted through
 * NotificationManager now, or at a later time through AlarmManager and NotificationReceiver.
 */
package com.aldatia.niceplaygcm;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class AldaTiaGCMRegister {
    public static final String PREFS = "AldaTiaGCM";
    private static final String CHANNEL = "aldatia_local";
    private static final List<PendingIntent> scheduled = new ArrayList<PendingIntent>();
    private static int nextId = 1;

    public static void register(Activity activity) {
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("registration_id", UUID.randomUUID().toString()).commit();
    }

    public static void unregister(Activity activity) {
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove("registration_id").commit();
    }

    public static void AddNotification(Context context, String msg, String title) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Notifications",
                    NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL);
        } else {
            builder = new Notification.Builder(context);
        }
        manager.notify(nextId++, builder.setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title).setContentText(msg).setAutoCancel(true).build());
    }

    public static void AddScheduledService(Context context, long delayMs, String title, String msg) {
        Intent intent = new Intent(context, NotificationReceiver.class)
                .putExtra("title", title).putExtra("msg", msg);
        PendingIntent pending = PendingIntent.getBroadcast(context, nextId++, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        scheduled.add(pending);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarms.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMs, pending);
    }

    public static void ClearNotificationInfo(Context context) {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (PendingIntent pending : scheduled) {
            alarms.cancel(pending);
        }
        scheduled.clear();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    /** Posts a scheduled notification when its alarm goes off. */
    public static class NotificationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            AddNotification(context, intent.getStringExtra("msg"), intent.getStringExtra("title"));
        }
    }
}
