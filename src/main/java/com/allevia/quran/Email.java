/*
 * Feedback screen that takes text from one field. On the button press it hands an email to
 * whichever mail app the user picks from a chooser, then closes itself. The email holds the text
 * plus app version, Android SDK level and device name. An empty field only shows a toast and keeps
 * the screen open.
 */
package com.allevia.quran;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.allevia.hamma.R;

public class Email extends Activity {

    public EditText editText;

    public String recipient;
    public String subject;
    public String body;
    public Intent emailIntent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_text_area);

        editText = findViewById(R.id.editText3);

        final Button btnSendFeedback = findViewById(R.id.button);
        btnSendFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendEmail(v);

            }

        });
    }

    private void sendEmail(View v) {

        recipient = "info@company.example";
        // Recipient and subject are set again on every press, and the subject is the app name
        // string.
        subject = getString(R.string.app_name);

        if(editText.getText().toString().isEmpty())
            showToast(getString(R.string.email_message));
        else{
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                body = editText.getText().toString() + "\n\nVersion: " + pInfo.versionName + "\n OS: " + Build.VERSION.SDK_INT +"\n"+getDeviceName();
            }catch (Exception e){
                // If the package lookup fails, the body reports version -1 and leaves out the
                // device name.
                body = editText.getText().toString() + "\n\nVersion: -1" + "\n OS: " + Build.VERSION.SDK_INT;
            }

            emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.putExtra(Intent.EXTRA_EMAIL,
                    new String[] { recipient });
            emailIntent.putExtra(Intent.EXTRA_SUBJECT,subject);
            emailIntent.putExtra(Intent.EXTRA_TEXT, body);
            // message/rfc822 narrows the chooser to apps that handle email.
            emailIntent.setType("message/rfc822");

            startActivity(Intent.createChooser(emailIntent, getString(R.string.select_email)));
            // The activity finishes right after launching the chooser, so cancelling the chooser
            // does not return to the typed text.
            finish();
        }

    }

    /**
     * Upper-cases only the first character and leaves the rest as is; null or empty input gives an
     * empty string.
     */
    public final String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The prefix test ignores case: manufacturer abc with model ABC 5 gives ABC 5, while model
        // Z 5 gives Abc Z 5.
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    public final void showToast(String text) {
        try {
            Toast.makeText(Email.this, text, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
        }
    }

}
