/*
 * Runs queued alarm work off the main thread. Each Intent carries an action and a reminder row id;
 * the service reads that row, builds the AlarmReceiver broadcast for it, and then registers the
 * alarm, cancels it, or cancels it and deletes the row. CREATE, CANCEL and DELETE all rebuild the
 * same PendingIntent from the row, so the later actions find the alarm that an earlier CREATE set.
 */
package com.allevia.quran.reminder;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.JobIntentService;

import unnamed.ReminderContract;

/**
 * The JobIntentService form of the alarm scheduling, with no notification. AlarmReceiver and
 * AlarmSetter hand it CREATE work.
 */
public class AlarmJobService extends JobIntentService {
    /**
     * These are the actions the service acts on; onHandleWork drops any other action without
     * touching the store.
     */
    public IntentFilter actionFilter;

    public AlarmJobService() {
        actionFilter = new IntentFilter();
        actionFilter.addAction("CREATE");
        actionFilter.addAction("CANCEL");
        actionFilter.addAction("DELETE");
    }

    public static void enqueueAlarmWork(Context context, Intent work) {
        // JobIntentService needs one fixed job id per service class, and every enqueue here uses
        // 1.
        enqueueWork(context, AlarmJobService.class, 1, work);
    }

    @Override
    public void onHandleWork(Intent intent) {

        String action = intent.getAction();
        // A missing _id extra reads as 0 and is looked up like any other id.
        int id = intent.getIntExtra("_id", 0);

        if (actionFilter.matchAction(action)) {
            handleAlarmAction(action, id);
        }
    }

    public final void handleAlarmAction( String action, int id) {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // The Alarms URI with the id appended matches the provider's single-row case, so the query
        // returns at most that one reminder.
        Uri taskUri = ContentUris.withAppendedId(ReminderContract.Alarms.CONTENT_URI, id);
        Cursor cursor = getContentResolver().query(taskUri, null, null, null, null);

        if (cursor != null && cursor.moveToFirst()) {
            Intent intent = new Intent(this, AlarmReceiver.class);
            // These extras are what AlarmReceiver gets when the alarm fires; FLAG_UPDATE_CURRENT
            // replaces the extras of a matching PendingIntent that is already registered.
            intent.putExtra("_id", cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
            intent.putExtra("title", cursor.getString(cursor.getColumnIndexOrThrow("title")));
            intent.putExtra("content", cursor.getString(cursor.getColumnIndexOrThrow("content")));

            // The row id as request code plus the same component give CANCEL and DELETE a
            // PendingIntent that matches the one CREATE registered.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);


            // A time already in the past, set with setExact, fires at once.
            long timeInMillis = cursor.getLong(cursor.getColumnIndex("time"));
            // From KitKat on, set() may be deferred and batched by the system, so setExact keeps
            // the reminder's time; older versions fire set() at the given time.
            if ("CREATE".equals(action)) {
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
                // The notification cancelled here is the one AlarmReceiver posted under the
                // reminder id.
                getContentResolver().delete(taskUri, null, null);
                notificationManager.cancel(id);

            } else if ("CANCEL".equals(action)) {
                //cancel the alarm
                alarmManager.cancel(pendingIntent);
            }
            // The cursor is closed on both branches; a row that no longer exists leaves any alarm
            // already registered for it untouched.
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }
    }
}
