/*
 * Builds a vertical layout in code with the welcome text and a start button, which opens TabsLight
 * and finishes this screen so Back does not return to it.
 */
package com.internal.data.google;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allevia.hamma.R;
import com.allevia.quran.TabsLight;

/**
 * The welcome screen opened from Help: the welcome message and a button to the main screen.
 */
public class WelcomeActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 density-independent pixels to pixels, for example 32 at density 2.0, and
        // casts the result down to an int.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        TextView message = new TextView(this);
        message.setText(R.string.WelcomeMsg);
        layout.addView(message);
        Button start = new Button(this);
        start.setText(R.string.start);
        start.setOnClickListener(v -> {
            startActivity(new Intent(this, TabsLight.class));
            finish();
        });
        layout.addView(start);
        setContentView(layout);
    }
}
