/*
 * Names the provider authority and two content URIs that ReminderProvider maps to the same
 * reminders table.
 */
package unnamed;

import android.net.Uri;

/**
 * The reminder store served by ReminderProvider. Reminders and Alarms address the same rows, with
 * the columns _id, title, content, time (epoch milliseconds), frequency (0 once, 1 hourly,
 * 2 daily, 3 weekly, 4 monthly, 5 yearly) and type.
 */
public final class ReminderContract {
    /**
     * Both URIs and ReminderProvider's matcher build on this one authority.
     */
    public static final String AUTHORITY = "com.allevia.hamma.reminders";

    public static final class Reminders {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/reminders");
    }

    public static final class Alarms {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/alarms");
    }
}
