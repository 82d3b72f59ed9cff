/*
 * Runs the main screen: a two-tab pager of recitation and memorization fragments, a floating
 * action button menu for settings, sharing, rating, store page, contact, help and exit, and a
 * staged exit flow. onCreate reads the default shared preferences, restores the last tab and
 * counters, builds the views and then the menu, so pref, tabPosition and fab must be set in that
 * order. Back presses and the menu's exit item lead to onExitRequested, which uses a persisted
 * exit count to pick a rate, share or contact dialog, or to finish. The three dialogs share one
 * Dialog field, and cancelling any of them ends the process.
 */
package com.allevia.quran;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.allevia.hamma.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import unnamed.FabMenu;
import unnamed.MemorizationPlayerFragment;
import unnamed.MenuItemData;
import unnamed.RecitationFragment;

public class TabsLight extends AppCompatActivity {

    /**
     * Loaded from an asset in initViews; stays null if loading fails, which is why the dialogs
     * apply it inside their own try blocks.
     */
    public Typeface typeface;
    public TabLayout tabLayout;
    public ViewPager viewPager;
    public Dialog dialog;
    /**
     * Restored from the "tab_layout" key in loadPreferences and written back on every back press,
     * so the app reopens on the last selected tab.
     */
    public int tabPosition;
    public FloatingActionButton fab;
    /**
     * Mirrored to shared preferences; once a flag is true, onExitRequested skips the matching
     * prompt for good.
     */
    public boolean ratePressed = false, sharePressed = false, contactPressed = false;
    /**
     * Time in milliseconds of the last back press that showed the exit hint; starting at 0 means
     * the first press always shows the hint.
     */
    public long lastBackTime = 0;
    /**
     * Tints every icon in the menu; items without an icon are skipped.
     */
    public static void tintMenuIcons(Menu menu, int color) {
        for (int i = 0; i < menu.size(); i++) {
            Drawable drawable = menu.getItem(i).getIcon();
            if (drawable != null) {
                // mutate() gives this drawable its own state, so the color filter does not spread
                // to other users of the same icon resource.
                drawable.mutate();
                drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }
        }
    }
    /**
     * Keeps fragments and titles in two parallel lists; addFragment appends to both, so index i of
     * each list describes the same page.
     */
    public class TabsPagerAdapter extends FragmentPagerAdapter {
        public final List<Fragment> mFragmentList = new ArrayList<>();
        public final List<String> mFragmentTitleList = new ArrayList<>();

        public TabsPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }
    }

	/**
	 * Assigned in onCreate before loadPreferences runs; saveInt, saveBoolean and loadPreferences
	 * dereference it, so calling them earlier throws a NullPointerException.
	 */
	public SharedPreferences pref;
	/**
	 * App_Opened counts launches and ExitCounter counts exit requests; both are persisted through
	 * saveInt.
	 */
	public int App_Opened, ExitCounter = 0;

    /**
     * Builds the pager first, because the tab layout takes its tabs from the pager's adapter.
     */
    public final void initViews() {
        // Initializing ViewPager
        viewPager = findViewById(R.id.view_pager);
        setupPager(viewPager);

        // Initializing Tab Layout
        tabLayout = findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);
        // Runs after setupWithViewPager so the tabs exist; tabPosition was already read by
        // loadPreferences.
        this.tabLayout.selectTab(this.tabLayout.getTabAt(this.tabPosition), true);
        fab = findViewById(R.id.fav);
        try {
            typeface = Typeface.createFromAsset(getAssets(), "fonts/naskh.ttf");
        } catch (Exception ignore) {

        }

    }

    /**
     * Adds seven items, each followed by a separator; a click is routed to handleMenuSelection
     * with the item's id.
     */
    public final void setupFabMenu() {

        try {
            FabMenu.Builder builder = new FabMenu.Builder(TabsLight.this, fab);

            builder.addItem(new MenuItemData(getString(R.string.txtSetting), R.drawable.ic_action_settings));
            builder.addSeparator();

            builder.addItem(new MenuItemData(getString(R.string.txtShare), R.drawable.ic_action_share));
            builder.addSeparator();

            builder.addItem(new MenuItemData(getString(R.string.rate), R.drawable.ic_star));
            builder.addSeparator();

            builder.addItem(new MenuItemData(getString(R.string.more_apps), R.drawable.ic_more_app));
            builder.addSeparator();

            builder.addItem(new MenuItemData(getString(R.string.contact), R.drawable.ic_email));
            builder.addSeparator();

            builder.addItem(new MenuItemData(getString(R.string.help), R.drawable.help));
            builder.addSeparator();

            builder.addItem(new MenuItemData(getString(R.string.exit), R.drawable.ic_menu_exit));
            builder.addSeparator();

            builder.setOnMenuItemClickListener(this::handleMenuSelection);
            builder.show();
            fab.show();
        } catch (Exception ioe) {
            ((FloatingActionButton) findViewById(R.id.fav)).hide();
        }
    }

    /**
     * Reads all persisted state into fields and counts this launch.
     */
    public final void loadPreferences() {

        tabPosition = pref.getInt("tab_layout", 0);
        ratePressed = pref.getBoolean("rate_key", false);
        sharePressed = pref.getBoolean("share_pressed", false);
        contactPressed = pref.getBoolean("contact_pressed", false);
        App_Opened = pref.getInt("app_opened", 1);
        ExitCounter = pref.getInt("exit_counter", 0);
        App_Opened++;
        // The count wraps from 1000 back to 3, so after 999 the next launch stores 3 and the
        // stored value never reaches 1000.
        if (App_Opened == 1000) {
            App_Opened = 3;
        }
        saveInt("app_opened", App_Opened);
    }

    /**
     * Creates the two fragments once and gives them to the pager; page 0 is recitation and page 1
     * is memorization.
     */
    public final void setupPager(ViewPager viewPager) {
        TabsPagerAdapter adapter = new TabsPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(RecitationFragment.newInstance(), getString(R.string.Recitation));
        adapter.addFragment(MemorizationPlayerFragment.newInstance(), getString(R.string.memorization));
        viewPager.setAdapter(adapter);
    }

    /**
     * Tries the store app's publisher search first; if no activity handles that URI, it falls back
     * to the web search page, and a second failure is ignored.
     */
    public final void openDeveloperPage() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://search?q=pub:" + getString(R.string.Developer_Name)));
        try {
            startActivity(intent);
        } catch (Exception e) {
            try {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("http://play.google.com/store/search?q=pub:" + getString(R.string.Developer_Name)));
                startActivity(i);
            } catch (Exception ignored) {
            }
        }

    }

    /**
     * The counter is saved before choosing a branch, so a prompt is shown at most once per exit
     * request.
     */
    public final void onExitRequested() {

        ExitCounter++;
        saveInt("exit_counter", ExitCounter);
        // Every five exits cycle through the rate, share and contact prompts
        if (ExitCounter % 5 == 2 && !ratePressed) {
            showRateDialog();
        } else if (ExitCounter % 5 == 3 && !sharePressed && ExitCounter < 15) {
            showShareDialog();
        } else if (ExitCounter % 5 == 4 && !contactPressed && ExitCounter < 15) {
            showContactDialog();
        } else {
            finish();
        }


    }

    /**
     * The cases line up, in order, with the items added in setupFabMenu: settings, share, rate,
     * developer page, contact, help and exit.
     */
    private void handleMenuSelection(View view, int id) {
        switch (id) {
            case 0: {
                startActivity(new Intent(TabsLight.this, Setting.class));
                break;
            }
            case 1:
                shareApp();
                break;
            case 2:
                rateApp();
                break;
            case 3:

                openDeveloperPage();
                break;
            case 4:

                startActivity(new Intent(TabsLight.this, Email.class));
                break;
            case 5:
                startActivity(new Intent(TabsLight.this, Help.class));

                break;
            case 6:
                requestExit();
                break;
        }
    }

    /**
     * The order matters: pref is needed by loadPreferences, tabPosition by initViews, and fab by
     * setupFabMenu.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabs_light);
        try {
            // Portrait is forced only below Android O; newer versions keep the manifest's
            // orientation.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

        } catch (Exception ioe) { }
        pref = PreferenceManager.getDefaultSharedPreferences(TabsLight.this);

        loadPreferences();
        initViews();
        setupFabMenu();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search_setting, menu);
        tintMenuIcons(menu, getResources().getColor(R.color.grey_60));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button closes the screen; other items only show their title in a toast, and
        // both still reach the superclass handler.
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else {
            Toast.makeText(getApplicationContext(), item.getTitle(), Toast.LENGTH_SHORT).show();
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Builds a plain-text message from string resources plus a store link built from this package
     * name, and lets the user pick an app through a chooser.
     */
    public final void shareApp() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));

        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.WelcomeMsg) + "\n" + getString(R.string.ShareMsg1) + " "
                + getString(R.string.qary) + "\n" + getString(R.string.app_name) + "\nhttps://play.google.com/store/apps/details?id=" + getPackageName());


        startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.app_name) + "\n" + getResources().getString(R.string.txtShare)));
    }


    /**
     * Opens this app's store page in the store app, falling back to the web page.
     */
    public final void rateApp() {
        final String appId = getPackageName();
        Uri uri = Uri.parse("market://details?id=" + appId);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

        // NO_HISTORY keeps the store screen out of this task's back stack; MULTIPLE_TASK, plus
        // NEW_DOCUMENT from Lollipop on, opens it as a separate task.
        int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
        goToMarket.addFlags(flags);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        }
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException ignored) {

            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    }

    @Override
    public void onBackPressed() {
        handleBackPress();
    }

    /**
     * Exit needs two presses within two seconds; the selected tab is saved on every press.
     */
    public final void handleBackPress() {
        saveInt("tab_layout", tabLayout.getSelectedTabPosition());
        // Example: a press at 10000 ms shows the hint and stores 10000; a press at 11500 ms gives
        // a gap of 1500, which is not above 2000, so the exit flow runs.
        if (System.currentTimeMillis() - lastBackTime > 2000) {
            Toast.makeText(TabsLight.this, getString(R.string.press_to_exit), Toast.LENGTH_SHORT).show();
            lastBackTime = System.currentTimeMillis();
        } else {
            onExitRequested();
        }
    }

    /**
     * With no network the screen finishes at once and skips the prompts; if the prompt flow
     * throws, the process is ended.
     */
    public final void requestExit() {
        if(App.isNetworkAvailable(this)) {
            try {
                onExitRequested();
            } catch (Exception e) {
                System.exit(0);
            }
        } else {
            finish();
        }
    }

    /**
     * commit() writes synchronously, so counters and the tab index are on disk before a following
     * finish() or System.exit.
     */
    public final void saveInt(String label, Integer number) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(label, number);
        editor.commit();
    }

    /**
     * apply() writes in the background; the flag in memory is already updated for the current
     * session.
     */
    public final void saveBoolean(String label, boolean isPressed) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(label, isPressed);
        editor.apply();
    }

    /**
     * Asks the user to make contact before leaving; any failure ends the process.
     */
    public final void showContactDialog() {
        try {
            // The dialog is created and sized only on first use; later calls reuse it and only
            // replace its texts, fonts and listeners.
            if (dialog == null) {
                dialog = new Dialog(TabsLight.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.exit_dialog);
                RelativeLayout mainLayout = findViewById(R.id.MainLayout);
                // Sized from the main layout: a 1000 by 2000 pixel layout gives an 800 by 800
                // dialog, that is 80% of the width and 40% of the height.
                dialog.getWindow().setLayout((int) (mainLayout.getWidth() * 0.80d), (int) (mainLayout.getHeight() * 0.40d));
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            }

            TextView exitDialogMessage = dialog.getWindow().findViewById(R.id.exit_dialogMessage);
            TextView exitDialogTitle = dialog.getWindow().findViewById(R.id.exit_dialogTitle);
            exitDialogTitle.setText(getString(R.string.contact));
            exitDialogMessage.setText(getString(R.string.contacting));
            Button confirm = dialog.getWindow().findViewById(R.id.confirm);
            Button cancel = dialog.getWindow().findViewById(R.id.cancel);
            try {
                exitDialogTitle.setTypeface(typeface);
                confirm.setTypeface(typeface);
                cancel.setTypeface(typeface);
            } catch (Exception ignore) {

            }
            confirm.setText(getString(R.string.send_email));
            cancel.setText(getString(R.string.exit));
            confirm.setOnClickListener(view -> onContactConfirmed(view));
            cancel.setOnClickListener(view -> onContactCancelled(view));
            // Cancelling with back or a tap outside ends the whole process instead of only
            // finishing the activity.
            dialog.setOnCancelListener(dialog -> System.exit(0));
            dialog.show();
        } catch (Exception e) {
            System.exit(0);
        }
    }

    /**
     * The flag is saved before opening the email screen, so this prompt is not offered again even
     * if that screen fails to start.
     */
    private void onContactConfirmed(View view) {

        try {
            contactPressed = true;
            saveBoolean("contact_pressed", contactPressed);
            Intent contactIntent = new Intent(TabsLight.this, Email.class);
            startActivity(contactIntent);
            dialog.dismiss();
        } catch (Exception e) {
            finish();
        }
    }

    private void onContactCancelled(View view) {
        dialog.dismiss();
        finish();

    }

    /**
     * Same shared-dialog pattern as the contact prompt, but it uses the rate layout when it
     * creates the dialog.
     */
    public final void showRateDialog() {
        try {
            if (dialog == null) {
                dialog = new Dialog(TabsLight.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.rate_dialog);
                // Cancelable, so back or a tap outside fires the cancel listener below and ends
                // the process.
                dialog.setCancelable(true);
                RelativeLayout mainLayout = findViewById(R.id.MainLayout);
                dialog.getWindow().setLayout((int) (mainLayout.getWidth() * 0.80d), (int) (mainLayout.getHeight() * 0.40d));
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            }

            TextView exitDialogMessage = dialog.getWindow().findViewById(R.id.exit_dialogMessage);
            TextView exitDialogTitle = dialog.getWindow().findViewById(R.id.exit_dialogTitle);
            exitDialogTitle.setText(getString(R.string.rate));
            exitDialogMessage.setText(getString(R.string.rating));
            Button confirm = dialog.getWindow().findViewById(R.id.confirm);
            Button cancel = dialog.getWindow().findViewById(R.id.cancel);
            try {
                exitDialogTitle.setTypeface(typeface);
                confirm.setTypeface(typeface);
                cancel.setTypeface(typeface);
            } catch (Exception ignore) {

            }
            confirm.setText(getString(R.string.rate));
            cancel.setText(getString(R.string.exit));
            confirm.setOnClickListener(view -> onRateConfirmed(view));
            cancel.setOnClickListener(view -> onRateCancelled(view));
            dialog.setOnCancelListener(dialog -> System.exit(0));
            dialog.show();
        } catch (Exception e) {
            System.exit(0);
        }
    }

    /**
     * Marks rating as done, opens the store and closes the screen; if anything throws, it opens
     * the web store page and still dismisses and finishes.
     */
    private void onRateConfirmed(View view) {

        try {
            ratePressed = true;
            saveBoolean("rate_key", ratePressed);
            rateApp();
            finish();
            dialog.dismiss();
        } catch (Exception e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
            dialog.dismiss();
            finish();
        }
    }

    private void onRateCancelled(View view) {
        dialog.dismiss();
        finish();
    }

    /**
     * Unlike the other two prompts, a failure here only finishes the activity instead of ending
     * the process.
     */
    public final void showShareDialog() {
        try {
            if (dialog == null) {
                dialog = new Dialog(TabsLight.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.exit_dialog);
                RelativeLayout mainLayout = findViewById(R.id.MainLayout);
                dialog.getWindow().setLayout((int) (mainLayout.getWidth() * 0.80d), (int) (mainLayout.getHeight() * 0.40d));
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            }
            TextView exitDialogMessage = dialog.getWindow().findViewById(R.id.exit_dialogMessage);
            TextView exitDialogTitle = dialog.getWindow().findViewById(R.id.exit_dialogTitle);
            exitDialogTitle.setText(getString(R.string.App_Sharing));
            exitDialogMessage.setText(getString(R.string.shaing));
            Button confirm = dialog.getWindow().findViewById(R.id.confirm);
            Button cancel = dialog.getWindow().findViewById(R.id.cancel);
            try {
                exitDialogTitle.setTypeface(typeface);
                confirm.setTypeface(typeface);
                cancel.setTypeface(typeface);
            } catch (Exception ignore) {

            }
            confirm.setText(getString(R.string.App_Sharing));
            cancel.setText(getString(R.string.exit));
            confirm.setOnClickListener(view -> onShareConfirmed(view));
            cancel.setOnClickListener(view -> onShareCancelled(view));
            dialog.setOnCancelListener(dialog -> System.exit(0));
            dialog.show();
        } catch (Exception e) {
            finish();
        }
    }

    /**
     * Marks sharing as done and opens the chooser; the activity stays open, and an exception ends
     * the process.
     */
    private void onShareConfirmed(View view) {
        try {
            sharePressed = true;
            saveBoolean("share_pressed", sharePressed);
            shareApp();
            dialog.dismiss();
        } catch (Exception e) {
            System.exit(0);
        }
    }

    private void onShareCancelled(View view) {
        dialog.dismiss();
        finish();
    }

    @Override
    public void onResume() {
        // The App hooks wrap the visible period: enabled before super.onResume and disabled after
        // super.onPause.
        App.enableAds();
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
       App.disableAds();
    }
}
