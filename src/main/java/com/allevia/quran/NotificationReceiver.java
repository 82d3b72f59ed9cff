/*
 * Handles the SHARE, TRANSLATE and DELETE broadcast actions. Each reads a notificationId extra
 * (6000 when absent), and SHARE and TRANSLATE also read a message extra. SHARE opens a text
 * chooser and DELETE cancels the notification; both then try to unregister this receiver.
 * TRANSLATE either posts a no-connection notice or requests a translation in the background,
 * holding the broadcast open with goAsync until ReceiverTranslateTask reposts the notification
 * with the result.
 */
package com.allevia.quran;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;

import com.allevia.hamma.R;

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

import androidx.core.app.NotificationCompat;
import unnamed.StringDecoder;

public class NotificationReceiver extends BroadcastReceiver {
    /**
     * onReceive sets context and notificationId, and ReceiverTranslateTask reads them later, so
     * the task depends on this same receiver instance.
     */
    public Context context;
    public int notificationId;
    /** Keeps the broadcast alive until the translate task has posted its result. */
    public PendingResult pendingResult;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts without an action are ignored; a switch on a null String would throw
        // NullPointerException.
        if (intent == null || intent.getAction() == null) {
            return;
        }
        this.context = context;
        NotificationManager manager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        switch (intent.getAction()) {
            case "SHARE":
                // The message extra is passed as both text and subject before the notification is
                // cancelled.
                shareText(context, intent.getStringExtra("message"), intent.getStringExtra("message"));
                manager.cancel(intent.getIntExtra("notificationId", 6000));
                try {
                    // unregisterReceiver throws IllegalArgumentException when this instance was
                    // not registered through a context, for example when it is declared in the
                    // manifest. That case is logged and ignored.
                    context.unregisterReceiver(NotificationReceiver.this);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                break;
            case "TRANSLATE":
                // When offline, the no-connection notice replaces the notification acted on.
                if (!App.isNetworkAvailable(context)) {
                    Intent activityIntent = new Intent(context, NotificationActivity.class);
                    activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // The intent carries no extras, so a tap opens NotificationActivity, which
                    // finishes immediately when it has no extras.
                    PendingIntent pendingActivityIntent = PendingIntent.getActivity(context, 0, activityIntent, PendingIntent.FLAG_ONE_SHOT);
                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // On API 26 and above the notification appears only if a channel with the id
                    // admin_channel exists.
                    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "admin_channel")
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setContentIntent(pendingActivityIntent);
                    String msg = context.getString(R.string.no_internet_connection);
                    NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle()
                            .bigText(msg).setBigContentTitle(context.getString(R.string.app_name));
                    notificationBuilder.setStyle(bigTextStyle);
                    notificationBuilder.setContentText(msg);
                    notificationManager.notify(intent.getIntExtra("notificationId", 6000), notificationBuilder.build());

                } else {
                    // Stored in the field because the result is posted later from
                    // ReceiverTranslateTask.onPostExecute.
                    notificationId = intent.getIntExtra("notificationId", 6000);
                    String message = intent.getStringExtra("message");
                    // A fixed Arabic suffix is appended before encoding and is sent with the
                    // message. A null message extra becomes the text "null" followed by the
                    // suffix.
                    message += "ترجمة بواسطة جووجل";
                    String encodedMsg = "";
                    try {
                        encodedMsg = URLEncoder.encode(message, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    // Same device-locale lookup as NotificationActivity: the first list entry from
                    // API 24, and its toString form, such as en_US, becomes the target.
                    String language = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N
                            ? Resources.getSystem().getConfiguration().getLocales().get(0)
                            : Resources.getSystem().getConfiguration().locale).toString();
                    try {
                        String postReceiverUrl = StringDecoder.decode("http://qurananowo.aHR0cHM6Ly9nYWlBvqyplbHNvZnQuY29tL3RyYW5zbGF0ZS5waHA/dXNlcm5hbWU9VTg3dkMzX2kyM3pvcHczJnBhc3N3b3JkPWpuaHloVWpoODlJaiZzb3VyY2VUZXh0PQ==Ypnqu.com:9181")+encodedMsg + "&sourcelanguage=ar&target=" + language;
                        ReceiverTranslateTask task = new ReceiverTranslateTask();
                        // goAsync keeps the broadcast active after onReceive returns, until finish
                        // is called in onPostExecute's finally block. It runs before execute, so
                        // pendingResult is set before the task can complete.
                        pendingResult = goAsync();
                        task.execute(postReceiverUrl);
                    } catch (IllegalArgumentException ignored) {
                    }
                }
                break;
            case "DELETE":
                manager.cancel(intent.getIntExtra("notificationId", 6000));
                try {
                    context.unregisterReceiver(NotificationReceiver.this);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                break;

        }

    }

    /**
     * Same as NotificationActivity.shareText. FLAG_ACTIVITY_NEW_TASK is required here because a
     * receiver's context is not an activity.
     */
    public final void shareText(Context context, String text, String Subject) {
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, Subject);
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
        Intent openInChooser = Intent.createChooser(
                sharingIntent, context.getString(R.string.app_name));
        openInChooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(openInChooser);
    }

    /**
     * Runs the translation request in the background, then reposts the notification with the
     * result on the main thread.
     */
    public class ReceiverTranslateTask extends AsyncTask<String, Void, String> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public String doInBackground(String... requestUrlList) {
            try {
                String requestUrl = requestUrlList[0];

                URL url = new URL(requestUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                connection.setRequestMethod("GET");
                connection.setUseCaches(false);

                InputStream inputStream = connection.getInputStream();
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

            try {
                // A null or unparseable response throws into the empty catch, so no notification
                // is posted, but the finally block still ends the pending broadcast.
                JSONObject jsonObject = new JSONObject(s);
                String res = jsonObject.getString("result");
                // A result under 30 characters, such as a 10-character reply, is replaced by the
                // translation-problem notice, and the notification is still updated.
                if (res.length()<30){
                    res = context.getString(R.string.translation_problem);
                }
                Intent intent = new Intent(context, NotificationActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // As in the offline branch, the tap intent has no extras, so NotificationActivity
                // closes on open.
                PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationCompat.Builder notificationBuilder =
                        new NotificationCompat.Builder(context, "admin_channel")
                                .setSmallIcon(R.mipmap.ic_launcher)
                                .setContentIntent(contentIntent);
                NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle()
                        .bigText(res)
                        .setBigContentTitle(context.getString(R.string.app_name));
                notificationBuilder.setStyle(bigText);
                notificationBuilder.setContentText(res);
                // Reusing the stored id replaces the original notification with the translation.
                notificationManager.notify(notificationId, notificationBuilder.build());
            } catch (Exception e) {
            } finally {
                // finish is placed in finally so it runs on both the success and failure paths.
                if (pendingResult != null) {
                    pendingResult.finish();
                }
            }
        }
    }

}
