/*
 * Opens every activity declared in the manifest under Robolectric and checks that none of them
 * finishes itself during setup.
 */
package com.allevia.quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AllScreensTest {

    // Every screen opens: each activity of the manifest is created with the extras its code reads.
    @Test
    public void everyActivityOfTheManifestOpens() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ActivityInfo[] activities = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        // Pins the manifest at nine activities, so adding or removing one fails here until the
        // count is changed.
        assertEquals(9, activities.length);
        for (ActivityInfo info : activities) {
            // Every screen gets the same title and message extras; screens that read neither extra
            // are unaffected by them.
            Intent intent = new Intent().setClassName(app, info.name)
                    .putExtra("title", "A title").putExtra("message", "A message");
            Activity activity = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent)
                    .setup().get();
            // The class name is the failure message, so a failure names the screen that closed
            // itself.
            assertFalse(info.name, activity.isFinishing());
        }
    }
}
