/*
 * Keeps reminders in one SQLite table and serves it through a UriMatcher that treats the reminders
 * and alarms paths alike: a bare path means all rows, and a trailing segment means one row id.
 * query accepts both forms, insert only the bare one, and update and delete only the one-row form.
 * Each write notifies observers of the URI it was given.
 */
package unnamed;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Serves the reminders table over both ReminderContract URIs: all rows, or one row by id.
 */
public class ReminderProvider extends ContentProvider {
    private static final int ALL = 1, ONE = 2;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        for (String path : new String[]{"reminders", "alarms"}) {
            MATCHER.addURI(ReminderContract.AUTHORITY, path, ALL);
            // The * pattern accepts any segment; a non-numeric one passes matching, but parseId
            // then throws NumberFormatException.
            MATCHER.addURI(ReminderContract.AUTHORITY, path + "/*", ONE);
        }
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // SQLiteOpenHelper creates the database file and runs onCreate on the first database
        // access, not here.
        helper = new SQLiteOpenHelper(getContext(), "reminders.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
                        + " content TEXT, time INTEGER, frequency INTEGER DEFAULT 0, type TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = MATCHER.match(uri);
        if (match == ONE) {
            // For one row, the caller's selection is replaced by the id, so the path alarms/7
            // returns at most row 7.
            selection = "_id = ?";
            selectionArgs = new String[]{String.valueOf(ContentUris.parseId(uri))};
        } else if (match != ALL) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        Cursor cursor = helper.getReadableDatabase().query("reminders", projection, selection, selectionArgs, null, null, sortOrder);
        // Observers of the cursor are told when notifyChange fires on this URI or on one below it.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (MATCHER.match(uri) != ALL) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        long id = helper.getWritableDatabase().insert("reminders", null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        // SQLiteDatabase.insert returns -1 on failure, so a failed insert yields a URI ending in
        // -1.
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // The id from the URI is the only filter; the selection and arguments passed in are not
        // used.
        int count = helper.getWritableDatabase().update("reminders", values, "_id = ?", idArgs(uri));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete("reminders", "_id = ?", idArgs(uri));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private static String[] idArgs(Uri uri) {
        if (MATCHER.match(uri) != ONE) {
            throw new IllegalArgumentException("Update and delete need a row id: " + uri);
        }
        return new String[]{String.valueOf(ContentUris.parseId(uri))};
    }
}
