/*
 * Reads every stored reminder on any broadcast it receives. For each row whose type parses to
 * ALERT and whose time is later than the current time, it enqueues CREATE work on AlarmJobService
 * with only the row's id. Rows of other types, or with a time at or before the current time, are
 * skipped.
 */
package com.allevia.quran.reminder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import java.util.Calendar;

import unnamed.ReminderContract;
import unnamed.ReminderType;

/**
 * Re-registers alerts from the stored reminders and hands each one to AlarmJobService by id only.
 */
public class AlarmSetter extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Cursor cursor = context.getContentResolver().query(ReminderContract.Reminders.CONTENT_URI, null,
                null, null, null);
        // A null cursor or an empty table means nothing is enqueued.
        if (cursor != null && cursor.moveToFirst()) {
            try {
                // re-register every future alert
                do {
                    String typeStr = cursor.getString(cursor.getColumnIndexOrThrow("type"));
                    ReminderType type = ReminderType.fromString(typeStr);
                    long fireTime = cursor.getLong(cursor.getColumnIndexOrThrow("time"));
                    if (type == ReminderType.ALERT){
                        // The current time is taken again for each row, and a time exactly equal
                        // to it is skipped.
                        if (fireTime > Calendar.getInstance().getTimeInMillis()){
                            Intent registerIntent = new Intent(context,AlarmJobService.class);
                            registerIntent.setAction("CREATE");
                            registerIntent.putExtra("_id", cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
                            AlarmJobService.enqueueAlarmWork(context, registerIntent);
                        }
                    }
                } while (cursor.moveToNext());
            } finally {
                // Runs even if a column lookup throws partway through the loop, so the cursor
                // never stays open.
                cursor.close();
            }
        }
    }
}
