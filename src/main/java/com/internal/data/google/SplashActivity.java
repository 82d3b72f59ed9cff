/*
 * Builds a centered name screen in code and adds the congratulation text when the
 * use_splash_congrat preference is on. After a delay read from preferences, it starts TabsLight
 * and finishes itself. The delayed Runnable is posted on a main-looper Handler and removed in
 * onDestroy, so closing the splash early does not open the main screen later.
 */
package com.internal.data.google;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allevia.hamma.R;
import com.allevia.quran.TabsLight;

/**
 * The launcher screen: shows the app's name, and the congratulation message when the downloaded
 * settings ask for it, for "splash_timer" milliseconds, then opens the main screen.
 */
public class SplashActivity extends Activity {
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * This is a single field instance, so removeCallbacks can find the same Runnable that
     * postDelayed queued.
     */
    private final Runnable openMain = () -> {
        startActivity(new Intent(this, TabsLight.class));
        finish();
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        TextView name = new TextView(this);
        name.setText(R.string.app_name);
        name.setTextSize(32);
        name.setGravity(Gravity.CENTER);
        layout.addView(name);
        if (prefs.getBoolean("use_splash_congrat", false)) {
            TextView congrat = new TextView(this);
            congrat.setText(prefs.getString("congrat_message", ""));
            congrat.setTextSize(20);
            congrat.setGravity(Gravity.CENTER);
            layout.addView(congrat);
        }
        setContentView(layout);
        // splash_timer defaults to 1500 milliseconds when the preference is absent; a value of 0
        // or less opens the main screen on the next pass of the loop.
        handler.postDelayed(openMain, prefs.getInt("splash_timer", 1500));
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(openMain);
        super.onDestroy();
    }
}
