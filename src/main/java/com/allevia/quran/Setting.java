/*
 * Settings screen that binds four switches to boolean keys in the default SharedPreferences and
 * opens a consent form from the GDPR row. onCreate sets the orientation, builds the toolbar and
 * views, then loads stored values; each switch listener writes its key back immediately. The
 * shuffle switch also enables or disables the loop switch and recolours the secondary text.
 */
package com.allevia.quran;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.allevia.hamma.R;

import unnamed.ConsentManager;
import unnamed.StringDecoder;
import unnamed.ToolbarStyle;

public class Setting extends AppCompatActivity {
    public SharedPreferences preferences;
    public Context context;
    public SwitchCompat shuffleSwitch;
    public SwitchCompat loopSwitch;
    public SwitchCompat autostartSwitch;
    public SwitchCompat notificationSwitch;
    public TextView secondText;
    public LinearLayout gdprLayout;
    /**
     * buildConsentForm builds a new form on each tap of the GDPR row; the field is null until the
     * first tap.
     */
    public ConsentManager consentForm = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only API 26 (O) gets an unspecified orientation; every other level is locked to
        // portrait.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_setting_sectioned);
        setupToolbar();
        initViews();
        // Must be assigned before loadSettings, because its setChecked calls can fire listeners
        // that call saveBoolean on this field.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // setChecked fires a listener only when it changes the switch's state. Shuffle, autostart
        // and receive_notification default to true, and loop defaults to false.
        loadSettings();

    }

    public final void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.txtSetting));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ToolbarStyle.apply(this);
    }

    public final void initViews() {
        shuffleSwitch = findViewById(R.id.shuffle);
        loopSwitch = findViewById(R.id.loop);
        autostartSwitch = findViewById(R.id.autostart);
        notificationSwitch = findViewById(R.id.receive_notification);
        secondText = findViewById(R.id.secondText);
        gdprLayout = findViewById(R.id.setting_gdpr_layout);
        context = this;
        // Shuffle goes through updateShuffleState so the loop switch follows it; the other three
        // save directly. Its key is stored as Shuffle with a capital S, unlike the others.
        shuffleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateShuffleState(isChecked);
            }
        });
        loopSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveBoolean("loop", isChecked);
            }
        });
        autostartSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveBoolean("autostart", isChecked);
            }
        });
        notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveBoolean("receive_notification", isChecked);
            }
        });


        //show admob consent form for EU/EEA countries (GDPR)
        gdprLayout.setOnClickListener((View view) -> {
            // The form is rebuilt before the region check, so consentForm is non-null when
            // showForm runs.
            buildConsentForm(context);
            if (ConsentManager.isWithinEea(context)) {
                String operation = ConsentManager.isPersonalized(context) ? "Personalize" : "Non-Personalize";
                showToast(getString(R.string.user_within_eea_msg) + operation);
                //show consent form
                consentForm.showForm(new ConsentManager.Listener() {
                    @Override
                    public void onResult(boolean show, int Status) {
                        showToast(getString(R.string.user_within_eea_msg));
                    }
                });

            } else
                showToast(getString(R.string.user_not_within_eea_msg));

        });
    }

    public final void loadSettings() {
        shuffleSwitch.setChecked(preferences.getBoolean("Shuffle", true));
        loopSwitch.setChecked(preferences.getBoolean("loop", false));
        autostartSwitch.setChecked(preferences.getBoolean("autostart", true));
        notificationSwitch.setChecked(preferences.getBoolean("receive_notification", true));
    }

    public final void saveBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * Turning shuffle off disables the loop switch and dims secondText to grey_40; turning it on
     * re-enables the switch with grey_80. The stored loop value is left as it is.
     */
    public final void updateShuffleState(boolean state) {
        if (state) {
            saveBoolean("Shuffle", true);
            loopSwitch.setEnabled(true);
            secondText.setTextColor(getResources().getColor(R.color.grey_80));
        } else {
            saveBoolean("Shuffle", false);
            loopSwitch.setEnabled(false);
            secondText.setTextColor(getResources().getColor(R.color.grey_40));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home, the up arrow, finishes the screen and any other item shows its title as a toast;
        // both still pass to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else
            showToast(item.getTitle().toString());
        return super.onOptionsItemSelected(item);
    }

    public final void showToast(String msg) {
        // Toast failures are ignored so a message never interrupts the caller.
        try {
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        } catch (Exception ignored) {
        }
    }

    public final void buildConsentForm(Context context) {
        // substring(7, 27) takes the 20 characters at indices 7 through 26 of the AdmobID string;
        // a shorter string throws StringIndexOutOfBoundsException.
        consentForm = new ConsentManager.Builder(context)
                .setDebugTag("dev_testing")
                .setPrivacyUrl(StringDecoder.decode(getString(R.string.privacy)))
                .setPublisherId(getString(R.string.AdmobID).substring(7, 27))
                .build();
    }

}
