/*
 * Turns a fired reminder alarm into a notification and, for repeating reminders, the next alarm.
 * It looks up the reminder row by the "_id" extra. If its frequency is above zero, it moves the
 * stored time forward by one period, writes the new time back, and enqueues CREATE work on
 * AlarmJobService so the next alarm is set from the row. It then posts a high-priority
 * notification that opens AlarmActivity. When no row is found, nothing is rescheduled or shown.
 */
package com.allevia.quran.reminder;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.allevia.hamma.R;

import java.util.Calendar;
import java.util.List;

import androidx.core.app.NotificationCompat;
import unnamed.ReminderContract;

/**
 * Fires when a reminder's alarm goes off. It moves a repeating reminder to its next time, has
 * AlarmJobService schedule it, then posts the notification.
 */
public class AlarmReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The extras come from the PendingIntent built in AlarmJobService or AlarmService. "_id" is
        // also the notification id used below, so a DELETE there can cancel it.
        int id = intent.getIntExtra("_id", -1);
        String title = intent.getStringExtra("title");
        // Title and text come from the "title" and "content" extras set with the alarm, not from
        // the row, so they are null if those extras are absent.
        String message = intent.getStringExtra("content");

        if (context == null) {
            return;
        }

        ContentResolver contentResolver = context.getContentResolver();
        if (contentResolver == null) {
            return;
        }
        //see if we need to set a new alarm based on the frequency
        Uri taskUri = ContentUris.withAppendedId(ReminderContract.Reminders.CONTENT_URI, id);
        // A missing "_id" extra leaves id at -1, which is appended to the URI as is.
        Cursor cursor = contentResolver.query(taskUri, null, null, null, null);
        // Both rescheduling and the notification depend on finding the row; with no row the else
        // branch only closes the cursor.
        if (cursor != null && cursor.moveToFirst()) {
            int frequency = cursor.getInt(cursor.getColumnIndexOrThrow("frequency"));

            Calendar calendar = Calendar.getInstance();
            long timeInMillis = cursor.getLong(cursor.getColumnIndexOrThrow("time"));
            calendar.setTimeInMillis(timeInMillis);
            // Closed as soon as frequency and time are read, since nothing below uses the cursor;
            // the else branch covers the path that never gets here.
            cursor.close();

            //has to recreate the alarm based on the frequency
            if (frequency > 0) {
                // Example: frequency 2 with a stored time of 09:00 on the 30th gives 09:00 on the
                // 31st; frequency 4 from the 31st of January gives the last day of February,
                // because Calendar clamps the day. A value above 5 matches no branch, so the
                // unchanged time is written back and scheduled again.
                if (frequency == 1) //hour
                    calendar.add(Calendar.HOUR, 1);
                else if (frequency == 2) //day
                    calendar.add(Calendar.DATE, 1);
                else if (frequency == 3) //week
                    calendar.add(Calendar.DATE, 7);
                else if (frequency == 4) //month
                    calendar.add(Calendar.MONTH, 1);
                else if (frequency == 5) //year
                    calendar.add(Calendar.YEAR, 1);

                ContentValues values = new ContentValues();
                values.put("time", calendar.getTimeInMillis());
                // The new time has to be stored before the CREATE work runs, because AlarmJobService
                // reads "time" from the row, not from the intent.
                Uri updateUri = ContentUris.withAppendedId(ReminderContract.Alarms.CONTENT_URI, id);
                context.getContentResolver().update(updateUri, values, null, null);


                // Only the id and the action travel; the work reads everything else from the
                // stored row.
                Intent setIntent = new Intent(context, AlarmJobService.class);
                setIntent.putExtra("_id", id);
                setIntent.setAction("CREATE");
                AlarmJobService.enqueueAlarmWork(context, setIntent);
            }
            //show the alarm notification
            Intent activityIntent = new Intent(context, AlarmActivity.class);
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request code 0 is used for every notification built here, and FLAG_ONE_SHOT lets
            // this PendingIntent be sent only once.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, activityIntent, PendingIntent.FLAG_ONE_SHOT);

            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.setBigContentTitle(title).bigText(message);
            // The same tone URI feeds the builder before Android O and the channel from O on.
            Uri soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.alarm_tone);

            // The vibration pattern starts with a 1000 ms delay and then alternates 1000 ms on and
            // 1000 ms off. The channel id given here has to match channelId below, or the
            // notification has no channel on Android O and later.
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context,"alarm_admin_channel")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setWhen(0)
                    .setStyle(bigTextStyle)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
            // From Android O the channel's sound is used and the builder's is ignored, so it is
            // only set for older releases.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
                mBuilder.setSound(soundUri);
            }

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            String channelId = "alarm_admin_channel";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // drop all existing channels before recreating the alarm channel
                if (notificationManager != null) {
                    // Every channel the app has, including the one about to be created, is
                    // removed, so the channel is always rebuilt with exactly the settings given
                    // below.
                    List<NotificationChannel> channels = notificationManager.getNotificationChannels();
                    if (channels != null) {
                        for (int i = 0; i < channels.size(); i++)
                            notificationManager.deleteNotificationChannel(channels.get(i).getId());
                    }
                }

                // High importance is what lets the notification make sound and appear as a
                // heads-up on Android O and later.
                NotificationChannel notificationChannel = new NotificationChannel(channelId, "Quran", NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.setLightColor(Color.GRAY);
                notificationChannel.enableLights(true);
                notificationChannel.setSound(soundUri, new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(notificationChannel);
                }
            }
            // The reminder id is the notification id, so a second firing of the same reminder
            // replaces the earlier notification instead of adding one.
            notificationManager.notify(id, mBuilder.build());
        } else if (cursor != null) {
            cursor.close();
        }
    }
}
