/*
 * Tests the reminder flow on Robolectric. Rows go into the content provider, and AlarmJobService
 * or AlarmService is driven with CREATE, CANCEL or DELETE intents carrying an _id. The alarms
 * those services set are fired into AlarmReceiver. Boot and receiver paths hand work back to the
 * job service; the Jobs shadow records that work so it can be checked. Shadowed AlarmManager and
 * NotificationManager expose what was scheduled and posted.
 */
package com.allevia.quran.reminder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.Consumer;

import unnamed.ReminderContract.Alarms;
import unnamed.ReminderContract.Reminders;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReminderTest.Jobs.class)
public class ReminderTest {
    /**
     * Shadows the JobScheduler implementation: it records every enqueued work intent in work, then
     * enqueues as usual.
     */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class Jobs extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * Static so receivers' enqueues are visible to the test; setUp clears it before each test.
         */
        static final List<Intent> work = new ArrayList<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem item) {
            work.add(item.getIntent());
            return super.enqueue(job, item);
        }
    }

    private Application app;
    private ContentResolver cr;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notes;
    /**
     * One hour after the test starts, so reminders at this time count as future ones.
     */
    private final long later = System.currentTimeMillis() + 3_600_000;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        cr = app.getContentResolver();
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
        notes = shadowOf(app.getSystemService(NotificationManager.class));
        Jobs.work.clear();
    }

    /**
     * Inserts a reminder whose content is its title plus "!" and returns the new row id.
     */
    private int add(String title, long time, int frequency, String type) {
        ContentValues v = new ContentValues();
        v.put("title", title);
        v.put("content", title + "!");
        v.put("time", time);
        v.put("frequency", frequency);
        v.put("type", type);
        return (int) ContentUris.parseId(cr.insert(Reminders.CONTENT_URI, v));
    }

    private Cursor row(Uri uri, long id) {
        Cursor c = cr.query(ContentUris.withAppendedId(uri, id), null, null, null, null);
        return c.moveToFirst() ? c : null;
    }

    private long time(int id) {
        // Reads column 3 of the row as the reminder's time.
        return row(Reminders.CONTENT_URI, id).getLong(3);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int schedule(Consumer<Intent> service) {
        // A second reminder ensures the alarm is matched to the right id and not just to the only
        // row.
        add("Other", later, 0, "ALERT");
        int id = add("Fajr", later, 0, "ALERT");
        service.accept(new Intent("CREATE").putExtra("_id", id));
        ScheduledAlarm a = alarms.peekNextScheduledAlarm();
        // The alarm must be an exact RTC_WAKEUP alarm at the stored time, with a PendingIntent
        // aimed at AlarmReceiver that carries id, title and content.
        assertEquals(AlarmManager.RTC_WAKEUP, a.type);
        assertEquals(later, a.triggerAtTime);
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, a.getWindowLengthMs());
        Intent fire = shadowOf(a.operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), fire.getComponent().getClassName());
        assertEquals(id, fire.getIntExtra("_id", 0));
        assertEquals("Fajr", fire.getStringExtra("title"));
        assertEquals("Fajr!", fire.getStringExtra("content"));
        service.accept(new Intent("CANCEL").putExtra("_id", id));
        assertNull(alarms.peekNextScheduledAlarm());
        service.accept(new Intent("CREATE").putExtra("_id", id));
        app.getSystemService(NotificationManager.class).notify(id, new Notification());
        // DELETE removes the alarm, the reminder's notification and the row; the row is checked
        // through the Alarms URI, which serves the same data.
        service.accept(new Intent("DELETE").putExtra("_id", id));
        assertNull(alarms.peekNextScheduledAlarm());
        assertNull(notes.getNotification(id));
        assertNull(row(Alarms.CONTENT_URI, id));
        return id;
    }

    // Schedule through AlarmJobService
    @Test
    public void schedulesThroughJobService() {
        AlarmJobService s = Robolectric.buildService(AlarmJobService.class).create().get();
        schedule(s::onHandleWork);
        // The job service posts no notification of its own.
        assertEquals(0, notes.size());
    }

    // Schedule through AlarmService, with its own notification; its channel exists before it goes to the foreground
    @Test
    public void schedulesThroughIntentService() {
        // startCommand takes the service to the foreground, and its notification's channel must
        // already exist.
        AlarmService s = Robolectric.buildService(AlarmService.class).create().startCommand(0, 1).get();
        String channel = shadowOf(s).getLastForegroundNotification().getChannelId();
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(channel));
        // The title and msg extras feed the service's own notification, id 1.
        schedule(i -> s.onHandleIntent(i.putExtra("title", "Salah").putExtra("msg", "Now")));
        Notification n = notes.getNotification(1);
        assertEquals("Salah", shadowOf(n).getContentTitle());
        assertEquals("Now", shadowOf(n).getContentText());
    }

    // Alarm fires: the scheduled alarm reaches AlarmReceiver
    @Test
    public void alarmFires() throws Exception {
        // With frequency 2, firing moves the stored time one calendar day on and queues a new
        // CREATE job; frequency 0 does neither.
        int daily = add("Fajr", later, 2, "ALERT");
        int once = add("Isha", later, 0, "ALERT");
        AlarmJobService s = Robolectric.buildService(AlarmJobService.class).create().get();
        s.onHandleWork(new Intent("CREATE").putExtra("_id", daily));
        alarms.getNextScheduledAlarm().operation.send();
        idle();
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(later);
        // Calendar.DATE adds a calendar day and keeps the wall-clock time.
        next.add(Calendar.DATE, 1);
        assertEquals(next.getTimeInMillis(), time(daily));
        assertEquals(1, Jobs.work.size());
        assertEquals("CREATE", Jobs.work.get(0).getAction());
        assertEquals(daily, Jobs.work.get(0).getIntExtra("_id", 0));
        Notification n = notes.getNotification(daily);
        assertEquals("Fajr", shadowOf(n).getContentTitle());
        assertEquals("Fajr!", shadowOf(n).getContentText());

        s.onHandleWork(new Intent("CREATE").putExtra("_id", once));
        alarms.getNextScheduledAlarm().operation.send();
        idle();
        assertEquals(later, time(once));
        // Still one job: the one-off reminder queued nothing, and its time stayed unchanged.
        assertEquals(1, Jobs.work.size());
        assertNotNull(notes.getNotification(once));

        // A broadcast for the missing id 99 and a direct call with no id post nothing; the two
        // notifications from above remain.
        app.sendBroadcast(new Intent(app, AlarmReceiver.class).putExtra("_id", 99).putExtra("title", "X"));
        new AlarmReceiver().onReceive(app, new Intent().putExtra("title", "Y"));
        idle();
        assertEquals(2, notes.size());
    }

    // Boot: only future alerts are handed on
    @Test
    public void bootSchedulesFutureAlerts() {
        int a = add("A", later, 0, "ALERT");
        // Two hours before later is one hour in the past, so this row is skipped along with the
        // NOTE.
        add("Past", later - 7_200_000, 0, "ALERT");
        add("Note", later, 0, "NOTE");
        int b = add("B", later, 2, "ALERT");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        // Only A and B are handed on, in insertion order, as CREATE work for AlarmJobService.
        assertEquals(2, Jobs.work.size());
        assertEquals(a, Jobs.work.get(0).getIntExtra("_id", 0));
        assertEquals(b, Jobs.work.get(1).getIntExtra("_id", 0));
        assertEquals("CREATE", Jobs.work.get(1).getAction());
        assertEquals(AlarmJobService.class.getName(), Jobs.work.get(1).getComponent().getClassName());
    }

    // The alarm screen lists the stored reminders
    @Test
    public void alarmScreenListsReminders() {
        add("B", later, 0, "ALERT");
        // A is one minute earlier, so it is listed first although it was inserted second.
        add("A", later - 60_000, 0, "NOTE");
        ViewGroup root = Robolectric.buildActivity(AlarmActivity.class).setup().get().findViewById(android.R.id.content);
        ListView list = (ListView) root.getChildAt(0);
        assertEquals(2, list.getCount());
        // Each item's text starts with the title and content on separate lines.
        assertTrue(list.getItemAtPosition(0).toString().startsWith("A\nA!\n"));
        assertTrue(list.getItemAtPosition(1).toString().startsWith("B\nB!\n"));
    }

    // The store: insert, query by id, update and delete through both URIs
    @Test
    public void storeServesBothUris() {
        // Each pair inserts through one URI, then reads, updates and deletes through the other, in
        // both directions.
        Uri[][] pairs = {{Reminders.CONTENT_URI, Alarms.CONTENT_URI}, {Alarms.CONTENT_URI, Reminders.CONTENT_URI}};
        for (Uri[] p : pairs) {
            ContentValues v = new ContentValues();
            v.put("title", "T");
            long id = ContentUris.parseId(cr.insert(p[0], v));
            // Column 1 holds the title.
            assertEquals("T", row(p[1], id).getString(1));
            v.put("title", "U");
            assertEquals(1, cr.update(ContentUris.withAppendedId(p[1], id), v, null, null));
            assertEquals("U", row(p[0], id).getString(1));
            // Querying the whole table through the other URI also sees exactly one row.
            assertEquals(1, cr.query(p[1], null, null, null, null).getCount());
            assertEquals(1, cr.delete(ContentUris.withAppendedId(p[1], id), null, null));
            assertNull(row(p[0], id));
        }
    }
}
