/*
 * Covers the app's screens and its App-level loaders through Robolectric. Each test builds an
 * activity, drives views or menus, and reads the outcome from default SharedPreferences, toasts,
 * dialogs and the next started intent. where turns an intent into one comparable string. The
 * TabsLight field t is shared by tabs, exitAt, press and tap, so press and tap act on the last
 * screen that tabs built.
 */
package com.allevia.quran;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.view.menu.ActionMenuItemView;

import com.allevia.hamma.R;
import com.internal.data.google.SplashActivity;
import com.internal.data.google.WelcomeActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import unnamed.ConsentManager;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    App app;
    SharedPreferences p;
    TabsLight t;

    @Before
    public void setUp() {
        app = (App) RuntimeEnvironment.getApplication();
        p = PreferenceManager.getDefaultSharedPreferences(app);
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Names an intent by its component class, else its data URI, else its action; a chooser has
     * neither a component nor data, so it yields ACTION_CHOOSER, and null stays null.
     */
    private static String where(Intent i) {
        return i == null ? null : i.getComponent() != null ? i.getComponent().getClassName()
                : i.getData() != null ? i.getDataString() : i.getAction();
    }

    private String next(Activity a) {
        return where(shadowOf(a).getNextStartedActivity());
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Child i of the layout root inside the content view; null when i is past the last child.
     */
    private static View child(Activity a, int i) {
        return ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(i);
    }

    private TabsLight tabs() {
        return t = Robolectric.buildActivity(TabsLight.class).setup().get();
    }

    /**
     * Stores counter - 1, then presses back twice in a row so exit runs and raises the counter;
     * for example, exitAt(3) stores 2 and expects 3 afterwards.
     */
    private void exitAt(int counter) {
        p.edit().putInt("exit_counter", counter - 1).commit();
        tabs().onBackPressed();
        t.onBackPressed();
        assertEquals(counter, p.getInt("exit_counter", 0));
    }

    private void press(int button) {
        t.dialog.findViewById(button).performClick();
    }

    /**
     * Opens the floating menu, then clicks the first view in the newest dialog that shows the
     * title string.
     */
    private void tap(int title) {
        t.fab.performClick();
        ArrayList<View> rows = new ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView()
                .findViewsWithText(rows, t.getString(title), View.FIND_VIEWS_WITH_TEXT);
        rows.get(0).performClick();
    }

    // Launch
    @Test
    public void splashShowsCongratThenOpensMain() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity s = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // The launcher intent points at the splash screen.
        assertEquals(SplashActivity.class.getName(), where(launch));
        assertEquals("Quran Player", ((TextView) child(s, 0)).getText().toString());
        // Without a congratulation the layout has no second child.
        assertNull(child(s, 1));
        // 1500 ms is enough for the default splash timer to open the main screen.
        idle(1500);
        assertEquals(TabsLight.class.getName(), next(s));
        // Turning on the congratulation shows its message in the second child and uses the stored
        // 3000 ms timer.
        p.edit().putBoolean("use_splash_congrat", true).putString("congrat_message", "Eid").putInt("splash_timer", 3000).commit();
        s = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        assertEquals("Eid", ((TextView) child(s, 1)).getText().toString());
        // At 2900 ms nothing has started; after the remaining 100 ms the main screen opens and the
        // splash finishes.
        idle(2900);
        assertNull(next(s));
        idle(100);
        assertEquals(TabsLight.class.getName(), next(s));
        assertTrue(s.isFinishing());
    }

    // Main screen
    @Test
    public void mainOpensSavedTabAndCountsOpenings() {
        // From a stored 999, one opening leaves 3 and the next leaves 4, so high counts do not
        // keep growing.
        p.edit().putInt("tab_layout", 1).putInt("app_opened", 999).commit();
        tabs();
        assertEquals(2, t.tabLayout.getTabCount());
        assertEquals("Recitation", t.tabLayout.getTabAt(0).getText());
        assertEquals("Memorization", t.tabLayout.getTabAt(1).getText());
        // A stored tab_layout of 1 opens on the second tab.
        assertEquals(1, t.viewPager.getCurrentItem());
        assertEquals(3, p.getInt("app_opened", 0));
        tabs();
        assertEquals(4, p.getInt("app_opened", 0));
    }

    // Back
    @Test
    public void backTwiceWithinTwoSecondsRunsExit() {
        tabs().tabLayout.getTabAt(1).select();
        t.onBackPressed();
        // The selected tab index is stored in tab_layout by the time of the first back press.
        assertEquals(1, p.getInt("tab_layout", 0));
        assertEquals("Press back again to exit", toast());
        // Moving lastBackTime 2.5 s into the past makes the next press count as a first press
        // again.
        t.lastBackTime -= 2500;
        ShadowToast.reset();
        t.onBackPressed();
        assertEquals("Press back again to exit", toast());
        assertFalse(t.isFinishing());
        // A press within two seconds finishes the screen and records exit_counter 1.
        t.onBackPressed();
        assertTrue(t.isFinishing());
        assertEquals(1, p.getInt("exit_counter", 0));
    }

    // Back: the exit counter's dialogs and their buttons
    @Test
    public void exitDialogsAtTwoThreeFour() {
        String[] keys = {"rate_key", "share_pressed", "contact_pressed"};
        String[] titles = {"Rate", "Share the app", "Contact us"};
        String[] opened = {"market://details?id=" + app.getPackageName(), Intent.ACTION_CHOOSER, Email.class.getName()};
        // Counters 2, 3 and 4 show the rate, share and contact dialogs in turn.
        for (int k = 0; k < 3; k++) {
            exitAt(k + 2);
            assertEquals(titles[k], ((TextView) t.dialog.findViewById(R.id.exit_dialogTitle)).getText().toString());
            assertTrue(t.dialog.isShowing());
            // Cancel both finishes the screen and dismisses the dialog.
            press(R.id.cancel);
            assertTrue(t.isFinishing());
            assertFalse(t.dialog.isShowing());
            exitAt(k + 2);
            // Confirm stores the dialog's key and opens its target; only the rate dialog also
            // finishes the screen.
            press(R.id.confirm);
            assertTrue(p.getBoolean(keys[k], false));
            assertEquals(opened[k], next(t));
            assertEquals(k == 0, t.isFinishing());
            // Once its key is set, the same counter shows no dialog and just finishes.
            exitAt(k + 2);
            assertNull(t.dialog);
            assertTrue(t.isFinishing());
        }
        // A counter of 5 has no dialog at all.
        exitAt(5);
        assertNull(t.dialog);
        assertTrue(t.isFinishing());
    }

    // Floating menu
    @Test
    public void fabMenuItemsOpenTheirScreens() {
        tabs();
        int[] titles = {R.string.txtSetting, R.string.txtShare, R.string.rate, R.string.more_apps, R.string.contact, R.string.help};
        String[] opened = {Setting.class.getName(), Intent.ACTION_CHOOSER, "market://details?id=" + app.getPackageName(),
                "market://search?q=pub:Allevia", Email.class.getName(), Help.class.getName()};
        for (int k = 0; k < 6; k++) {
            tap(titles[k]);
            assertEquals(opened[k], next(t));
        }
        // With activity checks on, market intents no longer resolve; once each web link is made
        // resolvable, that link is opened instead.
        shadowOf(app).checkActivities(true);
        String[] web = {"http://play.google.com/store/apps/details?id=" + app.getPackageName(),
                "http://play.google.com/store/search?q=pub:Allevia"};
        for (int k = 0; k < 2; k++) {
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web[k])), new ResolveInfo());
            tap(titles[k + 2]);
            assertEquals(web[k], next(t));
        }
        // The exit item finishes the main screen.
        tap(R.string.exit);
        assertTrue(t.isFinishing());
    }

    // Options menu
    @Test
    public void optionsMenuIconsTintedAndItemToastsTitle() {
        tabs();
        // idle(0) runs posted work so the action bar menu is built before it is searched.
        idle(0);
        ArrayList<View> found = new ArrayList<>();
        t.getWindow().getDecorView().findViewsWithText(found, "Share", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        ActionMenuItemView item = (ActionMenuItemView) found.get(0);
        // The action icon carries a grey_60 SRC_ATOP tint.
        assertEquals(new PorterDuffColorFilter(t.getColor(R.color.grey_60), PorterDuff.Mode.SRC_ATOP),
                item.getItemData().getIcon().getColorFilter());
        item.performClick();
        // Clicking the item shows a toast with its title.
        assertEquals("Share", toast());
    }

    // Settings: switches and the shuffle/loop rule
    @Test
    public void switchesAreStoredAndShuffleOffDisablesLoop() {
        Setting s = Robolectric.buildActivity(Setting.class).setup().get();
        // Each click flips the stored default: loop becomes true and the other three become false.
        s.loopSwitch.performClick();
        s.autostartSwitch.performClick();
        s.notificationSwitch.performClick();
        s.shuffleSwitch.performClick();
        assertTrue(p.getBoolean("loop", false));
        assertFalse(p.getBoolean("autostart", true) || p.getBoolean("receive_notification", true) || p.getBoolean("Shuffle", true));
        for (int k = 0; k < 2; k++) {
            // With shuffle off, loop is disabled and its label greyed, and a freshly built screen
            // restores the same state from preferences.
            assertFalse(s.loopSwitch.isEnabled());
            assertEquals(s.getColor(R.color.grey_40), s.secondText.getCurrentTextColor());
            s = Robolectric.buildActivity(Setting.class).setup().get();
        }
        // Turning shuffle back on re-enables loop, still checked, and restores the darker label.
        s.shuffleSwitch.performClick();
        assertTrue(p.getBoolean("Shuffle", false) && s.loopSwitch.isEnabled() && s.loopSwitch.isChecked());
        assertEquals(s.getColor(R.color.grey_80), s.secondText.getCurrentTextColor());
    }

    // Settings: consent entry
    @Test
    public void consentInsideAndOutsideEea() {
        // The default locale is switched for the EEA check and restored in finally, so other tests
        // keep theirs.
        Locale old = Locale.getDefault();
        Setting s = Robolectric.buildActivity(Setting.class).setup().get();
        String eea = s.getString(R.string.user_within_eea_msg);
        try {
            Locale.setDefault(Locale.US);
            s.gdprLayout.performClick();
            assertEquals(s.getString(R.string.user_not_within_eea_msg), toast());
            Locale.setDefault(Locale.GERMANY);
            s.gdprLayout.performClick();
            // Inside the EEA the toast appends the current choice, here Non-Personalize.
            assertEquals(eea + "Non-Personalize", toast());
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // After the positive button the choice is personalized, and the next click reports
            // Personalize.
            idle(0);
            assertTrue(ConsentManager.isPersonalized(s));
            assertEquals(eea, toast());
            s.gdprLayout.performClick();
            assertEquals(eea + "Personalize", toast());
        } finally {
            Locale.setDefault(old);
        }
    }

    // Contact
    @Test
    public void emailNeedsTextThenOpensChooserWithVersion() {
        Email e = Robolectric.buildActivity(Email.class).setup().get();
        e.findViewById(R.id.button).performClick();
        // An empty message is refused with a toast and nothing is started.
        assertEquals("Please write your message first", toast());
        assertNull(next(e));
        e.editText.setText("Salam");
        e.findViewById(R.id.button).performClick();
        Intent c = shadowOf(e).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, c.getAction());
        Intent m = c.getParcelableExtra(Intent.EXTRA_INTENT);
        // The mail body starts with the message, a blank line and the app version.
        assertTrue(m.getStringExtra(Intent.EXTRA_TEXT).startsWith("Salam\n\nVersion: 1.0\n"));
        assertTrue(e.isFinishing());
    }

    // Help and welcome
    @Test
    public void helpShowsVersionAndLeadsToWelcomeThenMain() {
        Help h = Robolectric.buildActivity(Help.class).setup().get();
        // The version title starts with a space.
        assertEquals(" V1.0", h.versionTitle.getText().toString());
        h.welcomeTV.performClick();
        Intent i = shadowOf(h).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), where(i));
        assertTrue(h.isFinishing());
        Activity w = Robolectric.buildActivity(WelcomeActivity.class, i).setup().get();
        // The welcome layout's second child leads on to the main screen.
        child(w, 1).performClick();
        assertEquals(TabsLight.class.getName(), next(w));
    }

    // App: remote settings
    @Test
    public void configLoaderStoresSettings() throws Exception {
        // Each line is index,value; the value keeps any later commas, so 3,Eid, all stores "Eid,
        // all".
        byte[] body = "0,true\n1,http://c\n2,2500\n3,Eid, all\n4,60\n".getBytes("UTF-8");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        try {
            // get waits for the background part, and idle(0) then runs onPostExecute, which is
            // posted to the main looper.
            app.new ConfigLoader().execute("http://127.0.0.1:" + server.getAddress().getPort() + "/").get(30, TimeUnit.SECONDS);
            idle(0);
        } finally {
            server.stop(0);
        }
        assertTrue(p.getBoolean("use_splash_congrat", false));
        assertEquals("http://c", p.getString("splash_congrat_url", null));
        assertEquals(2500, p.getInt("splash_timer", 0));
        assertEquals("Eid, all", p.getString("congrat_message", null));
        assertEquals(60, p.getInt("ads_timer", 0));
    }

    // App: ad ids
    @Test
    public void adListKeepsThisVariantsZeroPublisherIds() {
        String z = "ca-app-pub-0000000000000000/";
        // mma_banner1 and mma_interstitial1 are stored under banner_ads_1 and int1; the xyz entry
        // and the native entry, whose id has a different publisher part, are not stored.
        app.new AdListLoader().onPostExecute("[{pack:mma_banner1,id:'" + z + "1'},{pack:xyz_banner2,id:'" + z + "2'},"
                + "{pack:mma_native1,id:'ca-app-pub-1111111111111111/3'},{pack:mma_interstitial1,id:'" + z + "4'}]");
        assertEquals(z + "1", p.getString("banner_ads_1", null));
        assertNull(p.getString("banner_ads_2", null));
        assertNull(p.getString("native_ads_1", null));
        assertEquals(z + "4", p.getString("int1", null));
    }

    // App: ads flag follows the main screen
    @Test
    public void mainScreenSwitchesAdsFlag() {
        ActivityController<TabsLight> c = Robolectric.buildActivity(TabsLight.class).setup();
        // Resuming the main screen turns the ads flag on, pausing turns it off, and resuming again
        // restores it.
        assertTrue(App.isAdsEnabled());
        c.pause();
        assertFalse(App.isAdsEnabled());
        c.resume();
        assertTrue(App.isAdsEnabled());
    }
}
