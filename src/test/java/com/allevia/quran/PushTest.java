/*
 * Drives the push path end to end under Robolectric. Messages go straight into
 * MyFirebaseMessagingService.onMessageReceived, and the result is read back from
 * NotificationManager. NotificationActivity and NotificationReceiver are then exercised through
 * their buttons, their actions and their translate tasks. A local HttpServer stands in for every
 * network call: /img returns a small PNG and any other path returns the current reply. await
 * bridges the server thread and the main looper.
 */
package com.allevia.quran;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.allevia.hamma.R;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.internal.data.google.SplashActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private HttpServer server;
    /**
     * Body served for every path except /img; volatile because the server thread reads it while
     * the test thread sets it.
     */
    private volatile String reply;
    private Application app;
    private NotificationManager nm;
    private MyFirebaseMessagingService svc;
    /**
     * A mutable copy of a default data message, so tests can add img_url or change message; Map.of
     * alone would reject changes.
     */
    private final Map<String, String> data = new HashMap<>(Map.of("title", "T", "message", "M", "ButtonColor", "#FF0000"));

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        nm = app.getSystemService(NotificationManager.class);
        svc = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8x8 image is encoded once, so /img always returns a valid PNG for the image code to
        // decode.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        // Port 0 lets the system choose a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            // Every path other than /img, such as the /t used by translate tasks, answers with the
            // JSON held in reply.
            byte[] b = x.getRequestURI().getPath().equals("/img") ? png.toByteArray() : reply.getBytes("UTF-8");
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        // stop(0) closes the server at once without waiting for open exchanges.
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Polls up to 100 times at 50 ms, about five seconds, and idles the main looper each time so
     * results posted back from background work can run; the final assertTrue fails the test on
     * timeout.
     */
    private void await(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Clears all notifications first, so index 0 is the one this message posted; returns null when
     * the message posted nothing.
     */
    private Notification push(Map<String, String> d, RemoteMessage.Notification n) {
        nm.cancelAll();
        svc.onMessageReceived(new RemoteMessage(d, n));
        return nm.getActiveNotifications().length == 0 ? null : nm.getActiveNotifications()[0].getNotification();
    }

    private static String ex(Notification n, String key) {
        return String.valueOf(n.extras.get(key));
    }

    private static String acts(Notification n) {
        StringBuilder s = new StringBuilder();
        for (Notification.Action a : n.actions) s.append(a.title).append(',');
        return s.toString();
    }

    /**
     * Reads the text of the send intent wrapped inside a chooser.
     */
    private static String text(Intent chooser) {
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    private void offline() {
        // A null active network makes connectivity checks report the device as offline.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    private NotificationActivity open(String img) {
        Bundle b = new Bundle();
        b.putString("title", "T");
        b.putString("message", "M");
        b.putString("img_url", img);
        return Robolectric.buildActivity(NotificationActivity.class, new Intent(app, NotificationActivity.class).putExtras(b)).setup().get();
    }

    /**
     * Takes the next started activity and expects one to exist.
     */
    private static String started(android.app.Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    // Data message: title, text, colour, big text with delete/translate/share; none of translate under Arabic; picture without actions;
    // a later message opens with its own text.
    @Test
    public void dataMessage() {
        Notification n = push(data, null);
        assertEquals("T", ex(n, Notification.EXTRA_TITLE));
        assertEquals("M", ex(n, Notification.EXTRA_TEXT));
        assertEquals(Color.RED, n.color);
        assertEquals(Notification.BigTextStyle.class.getName(), ex(n, Notification.EXTRA_TEMPLATE));
        assertEquals("Delete,Translate,Share,", acts(n));
        // Adding img_url switches to the picture style, which has no actions.
        data.put("img_url", url("/img"));
        n = push(data, null);
        assertEquals(Notification.BigPictureStyle.class.getName(), ex(n, Notification.EXTRA_TEMPLATE));
        assertNull(n.actions);
        data.remove("img_url");
        // Under an Arabic locale the Translate action is left out and only Delete and Share
        // remain.
        RuntimeEnvironment.setQualifiers("ar");
        assertEquals("Delete,Share,", acts(push(data, null)));
        data.put("message", "N");
        // The content intent of the newest message carries its own text, N, and not the earlier M.
        assertEquals("N", shadowOf(push(data, null).contentIntent).getSavedIntent().getStringExtra("message"));
    }

    // Notifications switched off: nothing posted.
    @Test
    public void switchedOff() {
        // commit rather than apply, so the preference is written before the push reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("receive_notification", false).commit();
        assertNull(push(data, null));
    }

    // Notification message, also after a data message: title, body, share and delete actions.
    @Test
    public void notificationMessage() {
        // A data message goes first, so the check also covers a notification message arriving
        // after one.
        push(data, null);
        Notification n = push(null, new RemoteMessage.Notification("T", "B"));
        assertEquals("T", ex(n, Notification.EXTRA_TITLE));
        assertEquals("B", ex(n, Notification.EXTRA_TEXT));
        // Notification messages put Share before Delete, the reverse of data messages.
        assertEquals("Share,Delete,", acts(n));
    }

    // New token: subscribes to the package's topic.
    @Test
    public void newToken() {
        // Topics are cleared first, so the contains check can only pass through onNewToken.
        FirebaseMessaging.getInstance().getTopics().clear();
        svc.onNewToken("t");
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("com.allevia.hamma"));
    }

    // Activity: texts and downloaded image; back and no extras open the splash when root.
    @Test
    public void activityShows() throws Exception {
        NotificationActivity a = open(url("/img"));
        assertEquals("T", a.titleView.getText().toString());
        assertEquals("M", a.messageView.getText().toString());
        // The image comes from the local server, so the check waits for it instead of asserting at
        // once.
        await(() -> a.imageView.getVisibility() == View.VISIBLE && a.imageView.getDrawable() != null);
        long t = SystemClock.uptimeMillis();
        // The back button is driven by a raw down and up touch pair rather than by performClick.
        a.backButton.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        a.backButton.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
        assertEquals(SplashActivity.class.getName(), started(a));
        // When the activity is task root, back finishes it and opens the splash once; no second
        // activity follows.
        assertNull(shadowOf(a).getNextStartedActivity());
        // Without extras the activity finishes at once and still opens the splash.
        NotificationActivity b = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        assertTrue(b.isFinishing());
        assertEquals(SplashActivity.class.getName(), started(b));
        ActivityController<NotificationActivity> c = Robolectric.buildActivity(NotificationActivity.class);
        // Set before create, so the activity already sees that it is not task root and finishes
        // without starting anything.
        shadowOf(c.get()).setIsTaskRoot(false);
        assertTrue(c.create().get().isFinishing());
        assertNull(shadowOf(c.get()).getNextStartedActivity());
    }

    // Activity share and offline translate: chooser with message, original message after the notice.
    @Test
    public void activityShareOffline() {
        NotificationActivity a = open(null);
        a.shareButton.performClick();
        Intent c = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, c.getAction());
        assertEquals("M", text(c));
        offline();
        a.translateButton.performClick();
        // Offline, translate replaces the shown message with the no-connection notice.
        assertEquals(a.getString(R.string.no_internet_connection), a.messageView.getText().toString());
        a.shareButton.performClick();
        // Share still sends the original M, not the notice now on screen.
        assertEquals("M", text(shadowOf(a).getNextStartedActivity()));
    }

    // Activity translate: under 30 characters the problem notice, 30 or more replaces the message and disables the button.
    @Test
    public void activityTranslate() throws Exception {
        NotificationActivity a = open(null);
        String problem = a.getString(R.string.translation_problem);
        // A 29-character result is one below the accepted length, so the problem notice is shown
        // and the button stays enabled.
        reply = "{\"result\": \"" + "x".repeat(29) + "\"}";
        a.new TranslateTask().execute(url("/t"));
        await(() -> a.messageView.getText().toString().equals(problem));
        assertTrue(a.translateButton.isEnabled());
        // Exactly 30 characters is accepted: the result replaces the message and the button
        // becomes disabled.
        reply = "{\"result\": \"" + "y".repeat(30) + "\"}";
        a.new TranslateTask().execute(url("/t"));
        await(() -> !a.translateButton.isEnabled());
        assertEquals("y".repeat(30), a.messageView.getText().toString());
    }

    private void fire(Notification.Action a) {
        // Runs the receiver directly with the saved broadcast intent of the action's PendingIntent
        // instead of sending it.
        new NotificationReceiver().onReceive(app, shadowOf(a.actionIntent).getSavedIntent());
    }

    // Receiver: share opens the chooser and cancels, delete cancels, offline translate posts the notice, a result replaces the notification.
    @Test
    public void receiverActions() throws Exception {
        // Index 2 is Share, following the data-message order Delete, Translate, Share.
        fire(push(data, null).actions[2]);
        assertEquals("M", text(shadowOf(app).getNextStartedActivity()));
        assertEquals(0, nm.getActiveNotifications().length);
        fire(push(data, null).actions[0]);
        assertEquals(0, nm.getActiveNotifications().length);
        Notification n = push(data, null);
        // The id is kept to prove that later updates reuse the same notification and do not post a
        // new one.
        int id = nm.getActiveNotifications()[0].getId();
        offline();
        fire(n.actions[1]);
        assertEquals(1, nm.getActiveNotifications().length);
        assertEquals(id, nm.getActiveNotifications()[0].getId());
        assertEquals(app.getString(R.string.no_internet_connection), ex(nm.getActiveNotifications()[0].getNotification(), Notification.EXTRA_TEXT));
        // The receiver's context and notificationId are set by hand, because its translate task
        // runs here without an onReceive call.
        NotificationReceiver r = new NotificationReceiver();
        r.context = app;
        r.notificationId = id;
        reply = "{\"result\": \"" + "z".repeat(30) + "\"}";
        r.new ReceiverTranslateTask().execute(url("/t"));
        // The 30-character result replaces the notification text under the same id.
        await(() -> ex(nm.getActiveNotifications()[0].getNotification(), Notification.EXTRA_TEXT).equals("z".repeat(30)));
        assertEquals(id, nm.getActiveNotifications()[0].getId());
    }
}
