/*
 * Shows a notification's title, message and optional image, and lets the user share or translate
 * the message. onCreate reads the launching intent's extras, wires the views through initViews
 * and, when an image address is present, starts ImageLoadTask, which downloads the bitmap off the
 * main thread and sizes the image view from the header layout. A translate tap builds a GET
 * request and runs TranslateTask, whose result replaces the message text. Without extras the
 * activity closes at once, first starting SplashActivity if nothing else is in its task.
 */
package com.allevia.quran;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allevia.hamma.R;
import com.internal.data.google.SplashActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

import unnamed.StringDecoder;

public class NotificationActivity extends Activity {
    /**
     * Both come from the launching intent's extras. message keeps the untranslated text, so
     * sharing and translating still work after messageView has been overwritten.
     */
    public String title;
    public String message;
    public TextView titleView;
    public TextView messageView;
    public Button backButton;
    public Button shareButton;
    public Button translateButton;
    /**
     * Starts empty, then takes the img_url extra, which can be null; both onCreate and
     * ImageLoadTask check for null before use.
     */
    public String imgUrl = "";
    public ImageView imageView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, since every findViewById there searches it.
        setContentView(R.layout.hadith);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            title = extras.getString("title");
            message = extras.getString("message");
            imgUrl = extras.getString("img_url");
            // initViews must run before the setText calls below, which use the views it assigns.
            initViews();
            titleView.setText(title);
            messageView.setText(message);
            // A missing or empty address skips loading, so imageView keeps whatever visibility the
            // layout gives it.
            if (imgUrl != null && !imgUrl.isEmpty())
                loadImage();

        } else {
            // As task root there is no screen underneath to return to, so SplashActivity is
            // started in a new task before finishing; otherwise finishing reveals the previous
            // screen.
            if (isTaskRoot()) {
                Intent mainIntent = new Intent(getApplicationContext(), SplashActivity.class);
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(mainIntent);
            }
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Unlike the on-screen back button, the system back action only finishes, with no
        // task-root check.
        finish();
    }

    /**
     * Looks up every view and attaches the click handlers. The translate button is hidden when the
     * system language starts with ar, because the request always sends ar as the source language.
     */
    public final void initViews() {
        titleView = findViewById(R.id.hadith_title);
        messageView = findViewById(R.id.hadith_message);
        backButton = findViewById(R.id.hadith_back);
        imageView = findViewById(R.id.hadith_image);
        shareButton = findViewById(R.id.hadith_share);
        translateButton = findViewById(R.id.hadith_translate);

        // The same task-root rule as in onCreate applies.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isTaskRoot()) {
                    Intent mainIntent = new Intent(getApplicationContext(), SplashActivity.class);
                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(mainIntent);
                }
                finish();
            }
        });
        shareButton.setOnClickListener(view -> onShareClick(view));
        // The locale is read from Resources.getSystem(), so it reflects the device setting. From
        // API 24 (N) the first entry of the locale list is used, before that the single legacy
        // locale. toString gives forms such as en_US, which becomes the translation target.
        String language = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N
                ? Resources.getSystem().getConfiguration().getLocales().get(0)
                : Resources.getSystem().getConfiguration().locale).toString();
        if (language.startsWith("ar")){
            translateButton.setVisibility(View.GONE);
        }
        translateButton.setOnClickListener(view -> translate(language,view));
    }

    /**
     * Runs ImageLoadTask with no parameters; the task reads the imgUrl field directly.
     */
    public final void loadImage() {
        ImageLoadTask task = new ImageLoadTask(getApplicationContext());
        task.execute();
    }

    /**
     * for sharing data ... image not allowed! only Text.
     **/
    public final void shareText(Context context, String text, String Subject) {
        // The chooser is titled with the app name. FLAG_ACTIVITY_NEW_TASK on both intents lets the
        // method start from a context that is not an activity.
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, Subject);
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
        Intent openInChooser = Intent.createChooser(sharingIntent, context.getString(R.string.app_name));
        openInChooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(openInChooser);
    }

    private void onShareClick(View v) {
        // When the view shows the no-connection notice, the stored original message is shared
        // instead of that notice. Otherwise the current text is shared, which may be a
        // translation.
        if (messageView.getText().toString().equals(getString(R.string.no_internet_connection)))
            shareText(this, message, title);
        else
            shareText(this, messageView.getText().toString(), title);

    }

    /**
     * Translation Functionality
     */

    private void translate(String targetLang,View view) {
        // Offline, the message view is replaced by the no-connection notice, and onShareClick
        // recognises that exact text.
        if (!App.isNetworkAvailable(this)) {
            messageView.setText(getString(R.string.no_internet_connection));

        } else {
            // UTF-8 is a charset every Java runtime must support, so the catch is not expected to
            // leave this empty.
            String encodedMsg = "";
            try {
                encodedMsg = URLEncoder.encode(message, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            try {
                // The address is the decoded base string, then the URL-encoded message, then
                // sourcelanguage=ar and the target locale. For the message "a b" and locale en_US
                // the tail reads a+b&sourcelanguage=ar&target=en_US.
                String postReceiverUrl = StringDecoder.decode("http://qurananowo.aHR0cHM6Ly9nYWlBvqyplbHNvZnQuY29tL3RyYW5zbGF0ZS5waHA/dXNlcm5hbWU9VTg3dkMzX2kyM3pvcHczJnBhc3N3b3JkPWpuaHloVWpoODlJaiZzb3VyY2VUZXh0PQ==Ypnqu.com:9181")+encodedMsg + "&sourcelanguage=ar&target=" + targetLang;
                TranslateTask task = new TranslateTask();
                // An IllegalArgumentException from this block is ignored, and the message view
                // stays unchanged.
                task.execute(postReceiverUrl);
            } catch (IllegalArgumentException ignored) {
            }

        }
    }

    /**
     * Fetches the translation response on a background thread, then shows its result field in
     * messageView on the main thread.
     */
    public class TranslateTask extends AsyncTask<String, Void, String> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public String doInBackground(String... requestUrlList) {
            // Returns the whole body with a newline after each line. A malformed address or any
            // I/O failure returns null, including an error status of 400 or above, which makes
            // getInputStream throw.
            try {
                String requestUrl = requestUrlList[0];

                URL url = new URL(requestUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                connection.setRequestMethod("GET");
                connection.setUseCaches(false);

                InputStream inputStream = connection.getInputStream();
                // InputStreamReader uses the platform default charset, which is UTF-8 on Android.
                BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));

                String line;
                StringBuffer response = new StringBuffer();

                while ((line = in.readLine()) != null) {
                    response.append(line + "\n");
                }
                in.close();
                connection.disconnect();
                return response.toString();

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(String s) {
            super.onPostExecute(s);
            Log.e("dev_testing", "translate is " + s);
            try {
                // A null response or a missing result key throws here; the catch logs it and the
                // text stays unchanged.
                JSONObject jsonObject = new JSONObject(s);
                String res = jsonObject.getString("result");

                // A result under 30 characters, such as a 12-character reply, counts as a failed
                // translation and shows the problem notice, with the button still enabled for a
                // retry. A longer result disables and greys the button, so the same message is not
                // requested again.
                if (res.length() < 30) {
                    res = getString(R.string.translation_problem);
                } else {
                    translateButton.setEnabled(false);
                    translateButton.setTextColor(Color.GRAY);
                }
                messageView.setText(res);
            } catch (Exception e) {
                Log.e("dev_testing", " error is: " + e.getMessage());
            }
        }
    }


    /**
     * Downloads the bitmap at imgUrl and, if it decodes, shows it sized relative to the header
     * layout.
     */
    public class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {
        public Context context;

        public ImageLoadTask(Context context) {
            this.context = context;
        }

        @Override
        public Bitmap doInBackground(String... params) {
            Bitmap bmp = null;
            HttpURLConnection conn;
            try {
                if (imgUrl == null)
                    return null;
                URL url = new URL(imgUrl);
                conn = (HttpURLConnection) url.openConnection();
                // Connecting and reading each wait up to 75000 ms (75 s) before an IOException,
                // which leaves bmp null.
                conn.setConnectTimeout(75000);
                conn.setReadTimeout(75000);
                conn.setDoInput(true);
                conn.connect();
                InputStream responseStream = conn.getInputStream();
                // decodeStream returns null for bytes that are not a decodable image, and
                // onPostExecute treats that like a failed download.
                bmp = BitmapFactory.decodeStream(responseStream);
                responseStream.close();
                conn.disconnect();
            } catch (IOException e) {
            }
            return bmp;
        }

        @Override
        public void onPostExecute(final Bitmap bmp) {
            super.onPostExecute(bmp);
            if (bmp != null) {
                try {
                    final RelativeLayout headerLayout = findViewById(R.id.header_layout);
                    // Posting to headerLayout reads its width and height on a later main-thread
                    // pass instead of inside this callback.
                    headerLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            // The image takes 90% of the header's width and 75% of its height, so
                            // a 1080 by 600 header gives 972 by 450. Multiplying before dividing
                            // keeps the integer result from truncating early.
                            int width = (headerLayout.getWidth() * 90 / 100);
                            int height = headerLayout.getHeight() * 75 / 100;
                            // LinearLayout.LayoutParams assumes imageView's parent is a
                            // LinearLayout.
                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams
                                    (width, height);
                            imageView.setLayoutParams(lp);
                            imageView.setImageBitmap(bmp);
                            imageView.setVisibility(View.VISIBLE);
                        }
                    });

                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only requests a garbage collection; the runtime may ignore it.
        Runtime.getRuntime().gc();
    }

}
