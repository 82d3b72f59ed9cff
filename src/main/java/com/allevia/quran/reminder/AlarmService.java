/*
 * Handles CREATE, CANCEL and DELETE requests for one reminder alarm, identified by the "_id"
 * extra. onStartCommand promotes the service to the foreground once per instance with a
 * placeholder notification and then passes the intent to the IntentService queue. onHandleIntent
 * stores the "title" and "msg" extras in fields and calls handleAlarmAction, which first posts a
 * notification from those fields. It then loads the alarm row and sets, cancels or deletes an
 * RTC_WAKEUP alarm whose PendingIntent broadcasts to AlarmReceiver. Because the reminder id is the
 * PendingIntent request code, CANCEL and DELETE find the alarm that CREATE registered for the same
 * id.
 */
package com.allevia.quran.reminder;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.allevia.hamma.R;

import androidx.core.app.NotificationCompat;
import unnamed.ReminderContract;

public class AlarmService extends IntentService {
    /**
     * Once true it stays true for the life of this instance, so later start commands skip the
     * foreground setup.
     */
    public boolean foregroundStarted = false;
    /**
     * Assigned in onCreate and fetched again in onStartCommand if still null; both
     * showAlarmNotification and the foreground setup post through it.
     */
    public NotificationManager notificationManager;
    /**
     * Written by onHandleIntent and read by showAlarmNotification, so each notification shows the
     * extras of the intent currently being handled.
     */
    public String title, message;
    /**
     * Used only as a set of the three accepted action names.
     */
    public IntentFilter actionFilter;

    public AlarmService() {
        super("AlarmService");
        actionFilter = new IntentFilter();
        actionFilter.addAction("CREATE");
        actionFilter.addAction("CANCEL");
        actionFilter.addAction("DELETE");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("atef_test", "alarm service on create called " );

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        title = intent.getStringExtra("title");
        message = intent.getStringExtra("msg");
        // Defaults to 0 when the intent has no "_id" extra.
        int id = intent.getIntExtra("_id", 0);

        // Any other action skips handling entirely, so no notification is posted and no alarm
        // changes.
        if (actionFilter.matchAction(action)) {
            Log.e("atef_test", "4- handle incoming intent   " );

            handleAlarmAction(action, id);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("atef_test", "2- alarm service on command start` called " );
        Log.e("atef_test", "2- isSetupAsForeground  " + foregroundStarted );

        // promote the service to the foreground once, then remove the placeholder notification
        if (!foregroundStarted ) {
            // onStartCommand can run before this field is set, so it is fetched here when null.
            if(notificationManager == null) notificationManager  =  (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The channel has to exist before startForeground posts to it, with the settings
                // that showAlarmNotification gives it.
                NotificationChannel notificationChannel = new NotificationChannel("admin_channel_alarm", "Quran", NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.setLightColor(Color.GRAY);
                notificationChannel.enableLights(true);
                notificationChannel.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.alarm_tone), new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
                notificationManager.createNotificationChannel(notificationChannel);
                // The channel id matches the one showAlarmNotification posts to, so both share one
                // channel.
                Notification notification = new Notification.Builder(this, "admin_channel_alarm")
                                                                    .setContentTitle(getString(R.string.app_name))
                                                                    .setContentText("command start")
                                                                    .setAutoCancel(true)
                                                                    .build();
                // startForeground needs a notification to show; id 1 is also the id
                // showAlarmNotification posts under, so cancel(1) and notify(1) address the same
                // notification.
                startForeground(1, notification);
                notificationManager.cancel(1);
                Log.e("atef_test", "3- alarm start foregrond Notification.Builder  called " );
            } else {
                // Before Android O there are no channels, so a compat builder without a channel id
                // is enough.
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setContentTitle(getString(R.string.app_name)).setContentText("").setPriority(NotificationCompat.PRIORITY_DEFAULT).setAutoCancel(true);

                startForeground(1, mBuilder.build());
                notificationManager.cancel(1);
                Log.e("atef_test", "3- alarm start foregrond compat called " );
            }
            foregroundStarted = true;
        }
        // The base class queues the intent, and onHandleIntent later runs it on the IntentService
        // worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    public final void handleAlarmAction( String action, int id) {


        // Runs before the row lookup, so a notification is posted for every accepted action,
        // CANCEL and DELETE included, and even when no row exists.
        showAlarmNotification();

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Uri taskUri = ContentUris.withAppendedId(ReminderContract.Alarms.CONTENT_URI, id);
        Cursor cursor = getContentResolver().query(taskUri, null, null, null, null);

        if (cursor != null && cursor.moveToFirst()) {
            // The extras use the keys AlarmReceiver reads: "_id", "title" and "content".
            Intent intent = new Intent(this, AlarmReceiver.class);
            intent.putExtra("_id", cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
            intent.putExtra("title", cursor.getString(cursor.getColumnIndexOrThrow("title")));
            intent.putExtra("content", cursor.getString(cursor.getColumnIndexOrThrow("content")));

            // PendingIntent matching ignores extras, so the same receiver class and request code
            // id give the same PendingIntent on every call. That is how CANCEL and DELETE reach
            // the alarm CREATE set, while FLAG_UPDATE_CURRENT refreshes the extras from the row.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);


            // Read from the row, so after AlarmReceiver has advanced a repeating reminder, CREATE
            // schedules the new time.
            long timeInMillis = cursor.getLong(cursor.getColumnIndexOrThrow("time"));
            if ("CREATE".equals(action)) {
                // From KitKat on, set may be delayed by the system to batch alarms, so setExact is
                // used to fire at the stored time.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent);
                }else{
                    alarmManager.set(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent);
                }

            } else if ("DELETE".equals(action)) {
                //delete the alarm
                alarmManager.cancel(pendingIntent);
                //remove the pending notification
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // The row is deleted while the cursor over it is still open; the values it needed
                // were already read.
                getContentResolver().delete(taskUri, null, null);
                // Removes a notification already posted for this reminder, which AlarmReceiver
                // posts under the reminder id.
                notificationManager.cancel(id);

            } else if ("CANCEL".equals(action)) {
                //cancel the alarm
                alarmManager.cancel(pendingIntent);
            }
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Posts the current title and message under notification id 1 on the "admin_channel_alarm"
     * channel, so each call replaces the previous one. The channel is created on every call;
     * creating a channel that already exists leaves its sound and importance as they were.
     */
    public final void showAlarmNotification() {

        Log.e("atef_test", "5- setnotification  " );
        Context context = getApplicationContext();

        Intent activityIntent = new Intent(context, AlarmActivity.class);
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_ONE_SHOT, the same as in AlarmReceiver, so the PendingIntent
        // opens AlarmActivity only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, activityIntent, PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(title).bigText(message);
        Uri soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.alarm_tone);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "admin_channel_alarm")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(message)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setWhen(0)
                .setStyle(bigTextStyle)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
        // From Android O the channel supplies the sound, so the builder gets it only on older
        // releases.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
            mBuilder.setSound(soundUri);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("admin_channel_alarm", "Quran", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setLightColor(Color.GRAY);
            notificationChannel.enableLights(true);
            notificationChannel.setSound(soundUri, new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
        notificationManager.notify(1 , mBuilder.build());
    }
}
