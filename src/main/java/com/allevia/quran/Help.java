/*
 * Help screen that shows the app version beside its title and, when the welcome text is tapped,
 * opens WelcomeActivity and closes itself.
 */
package com.allevia.quran;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.allevia.hamma.R;
import com.internal.data.google.WelcomeActivity;

public class Help extends Activity implements View.OnClickListener{

    public TextView welcomeTV;
    public TextView versionTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_layout);

        setupViews();

    }

    public final void setupViews(){
        welcomeTV = findViewById(R.id.welcomeTV);
        welcomeTV.setOnClickListener(this);

        try {
            versionTitle = findViewById(R.id.help_version_title);
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // The version appears with a leading space and V, so 2.1 shows as " V2.1"; any lookup
            // failure leaves the title as laid out.
            versionTitle.setText(" V"+pInfo.versionName);
        }catch (Exception e){}
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        //start the welcome screen
        Intent i = new Intent(Help.this,WelcomeActivity.class);
        startActivity(i);
        // Finishing here means Back from the welcome screen does not return to help.
        finish();
    }
}
