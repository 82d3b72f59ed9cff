/*
 * Reads every reminder through the content resolver, sorted by time, and lists each one as a text
 * row in a plain ListView built in code.
 */
package com.allevia.quran.reminder;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import unnamed.ReminderContract;

/**
 * The screen a reminder's notification opens: the stored reminders with their title, content and
 * time.
 */
public class AlarmActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> rows = new ArrayList<>();
        DateFormat format = DateFormat.getDateTimeInstance();
        // Sorting by the time column lists the earliest reminder first; a null cursor skips the
        // loop and leaves the list empty, and try-with-resources closes the cursor.
        try (Cursor cursor = getContentResolver().query(ReminderContract.Reminders.CONTENT_URI, null, null, null, "time")) {
            while (cursor != null && cursor.moveToNext()) {
                // Each row holds three lines: the title, the content, and the epoch milliseconds
                // formatted in the device's default date and time style.
                rows.add(cursor.getString(cursor.getColumnIndexOrThrow("title")) + "\n"
                        + cursor.getString(cursor.getColumnIndexOrThrow("content")) + "\n"
                        + format.format(new Date(cursor.getLong(cursor.getColumnIndexOrThrow("time")))));
            }
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        setContentView(list);
    }
}
