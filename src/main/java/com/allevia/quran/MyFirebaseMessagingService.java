/*
 * Turns incoming push messages into system notifications unless the receive_notification
 * preference is off; it defaults to on. Data messages are read from their key-value map, may pull
 * a picture over HTTP, and go to showNotification. Notification messages go to
 * showMessageNotification only when no data was present. Both paths share the title, messageText,
 * buttonColor, context and largeIcon fields, so onMessageReceived must set context and call
 * loadLargeIcon before either builder runs. Taps open NotificationActivity with title and message
 * extras, and the buttons broadcast SHARE, DELETE or TRANSLATE with the notification id to
 * NotificationReceiver.
 */
package com.allevia.quran;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import com.allevia.hamma.R;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

import androidx.core.app.NotificationCompat;

/**
 * Receives Firebase Cloud Messaging messages and shows them as notifications.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

	public String title;
	public String messageText;
	public String imageUrl;
	public Bitmap largeIcon;
	/**
	 * Set when the message has data fields; it blocks the notification-message path, so one
	 * message never yields two notifications.
	 */
	public boolean hasPayload = false;
	public Context context;
	/**
	 * Kept between messages: a data message without a parsable ButtonColor reuses the previous
	 * colour, and notification messages always use the current one.
	 */
	public int buttonColor = Color.GREEN;

	@Override
	public void onMessageReceived(RemoteMessage message) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyFirebaseMessagingService.this);
		if (!prefs.getBoolean("receive_notification",true)) {
			return;
		}
		context = getApplicationContext();
		// Reset per message because the field survives from the previous call.
		hasPayload = false;

		loadLargeIcon();

		/**
		 a data message carries its fields in getData(),
		 a notification message has getNotification()
		 */
		if(message.getData().size() > 0) {
			hasPayload = true;
			//Payload
			title = message.getData().get("title");
			messageText = message.getData().get("message");
			imageUrl = message.getData().get("img_url");
			try {
				// Color.parseColor throws on a missing or unknown value, and the catch then keeps
				// the earlier colour.
				buttonColor = Color.parseColor(message.getData().get("ButtonColor"));
			}catch (Exception e){}

			Bitmap remote_picture = null;

			try {

				// The picture is downloaded synchronously with 75-second connect and read
				// timeouts. A failed download or an undecodable stream leaves remote_picture null,
				// so showNotification uses the text layout with action buttons.
				if (imageUrl != null) {
					URL url = new URL(imageUrl);
					HttpURLConnection connection = (HttpURLConnection) url.openConnection();
					connection.setConnectTimeout(75000);
					connection.setReadTimeout(75000);
					connection.setDoInput(true);
					connection.connect();
					InputStream input = connection.getInputStream();
					remote_picture = BitmapFactory.decodeStream(input);
					input.close();
					connection.disconnect();
				}
			}
			catch (IOException e) {

				// no image loaded, message will be shown with text only.
			}
			showNotification(remote_picture);
		}

		// Check if message contains a notification payload.
		if (!hasPayload && message.getNotification() != null) {
			Log.e("dev_testing", "Notification normal Body: " + message.getNotification().getBody());
			showMessageNotification(message);
		}
	}

	@Override
	public void onNewToken(String token) {
		// Each new registration token subscribes the device to a topic named after the package, so
		// topic sends for this package reach it.
		FirebaseMessaging.getInstance().subscribeToTopic(getApplicationContext().getPackageName());
	}

	public final void showNotification(Bitmap bigImage){
		try{
			// A random id from 0 to 59999 names the notification and doubles as the tap request
			// code; drawing an id already on screen replaces that notification.
			int notificationID = new Random().nextInt(60000);
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			Intent notificationIntent = new Intent(context, NotificationActivity.class);

			Bundle bundle = new Bundle();
			bundle.putString("title", title);
			bundle.putString("message", messageText);
			bundle.putString("img_url", imageUrl);
			notificationIntent.putExtras(bundle);
			// SINGLE_TOP with CLEAR_TOP reuses an open NotificationActivity instead of stacking
			// another, and NEW_TASK is needed because the start comes from a service context.
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// A request code of its own per notification, so tapping it opens its own message.
			PendingIntent contentIntent = PendingIntent.getActivity(context, notificationID, notificationIntent, PendingIntent.FLAG_ONE_SHOT);

			Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			NotificationCompat.Builder mBuilder =
					new NotificationCompat.Builder(context, "admin_channel")
							.setSmallIcon(R.mipmap.ic_launcher)
							.setContentTitle(title)
							.setColor(buttonColor)
							.setTicker(context.getString(R.string.app_name))
							.setContentText(messageText)
							.setAutoCancel(true)
							.setSound(alarmSound)
							.setContentIntent(contentIntent);
			// With a picture, the expanded view shows it with the message as summary; otherwise
			// the full message is shown as big text with the app name as summary.
			if(bigImage != null){
				mBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bigImage).setSummaryText(messageText));
			}else {
				NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
				bigTextStyle.bigText(messageText);
				bigTextStyle.setSummaryText(context.getString(R.string.app_name));

				mBuilder.setStyle(bigTextStyle);
			}

			if(largeIcon != null){
				mBuilder.setLargeIcon(largeIcon);
			}
			if(bigImage == null) { // action buttons only when there is no picture
				// add share button
				// open intent when user click on share button
				Intent shareIntent = new Intent();
				shareIntent.setAction("SHARE");
				shareIntent.putExtra("message", messageText);
				shareIntent.putExtra("title", title);
				shareIntent.putExtra("notificationId", notificationID);
				shareIntent.setClass(context, NotificationReceiver.class);
				// Request codes come from uptime in milliseconds. The share, delete and translate
				// intents differ in action, so equal codes do not merge them, and
				// FLAG_UPDATE_CURRENT refreshes the extras of a matching PendingIntent already
				// present.
				PendingIntent shareContentIntent = PendingIntent.getBroadcast(context, (int) SystemClock.uptimeMillis(), shareIntent, PendingIntent.FLAG_UPDATE_CURRENT);

				Intent delIntent = new Intent();
				delIntent.setAction("DELETE");
				delIntent.putExtra("notificationId", notificationID);
				delIntent.setClass(context, NotificationReceiver.class);

				PendingIntent deleteContentIntent = PendingIntent.getBroadcast(context, (int) SystemClock.uptimeMillis(), delIntent, PendingIntent.FLAG_UPDATE_CURRENT);

				NotificationCompat.Action delAction = new NotificationCompat.Action.Builder(
						0, getString(R.string.delete), deleteContentIntent)
						.setAllowGeneratedReplies(true)
						.build();
				// Buttons appear as delete, translate, share. The system locale is read through
				// getLocales on API 24 and later and through the older locale field before that.
				// Any locale whose text starts with ar, such as ar_EG, skips translate.
				mBuilder.addAction(delAction);
				// no translate button when the system language is Arabic
				if (!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
						Resources.getSystem().getConfiguration().getLocales().get(0) :
						Resources.getSystem().getConfiguration().locale).toString().startsWith("ar")) {
					// add translate button
					// open intent when user click on translate button
					Intent transIntent = new Intent();
					transIntent.setAction("TRANSLATE");
					transIntent.putExtra("message", messageText);
					transIntent.putExtra("title", title);
					transIntent.putExtra("notificationId", notificationID);
					transIntent.setClass(context, NotificationReceiver.class);
					PendingIntent transContentIntent = PendingIntent.getBroadcast(context, (int) SystemClock.uptimeMillis(), transIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					mBuilder.addAction(0, getString(R.string.translate), transContentIntent);
				}
				mBuilder.addAction(0, getString(R.string.share_notification), shareContentIntent);
			}

			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
				// The channel is created before every notify on API 26 and later; creating it
				// again with the same id leaves the existing channel, and its id must match the
				// builder's.
				NotificationChannel channel = new NotificationChannel("admin_channel", "Quran", NotificationManager.IMPORTANCE_DEFAULT);
				notificationManager.createNotificationChannel(channel);
			}
			notificationManager.notify(notificationID, mBuilder.build());
		}catch (Exception e){
			Log.e("dev_testing", "data notification exception is : " + e.getMessage());
		}
	}

	public final void loadLargeIcon(){
		if (largeIcon == null){
			try {
				Bitmap icon = BitmapFactory.decodeResource(getResources(),
						R.mipmap.ic_launcher);
				// The launcher icon is decoded once and cached at a third of its size, so 144 by
				// 144 becomes 48 by 48. If decoding or scaling fails, even with OutOfMemoryError,
				// largeIcon stays null and notifications go without it.
				largeIcon = Bitmap.createScaledBitmap(icon, icon.getWidth()/3, icon.getHeight()/3, true);
			} catch (Exception | OutOfMemoryError e) {
			}
		}
	}

	public final void showMessageNotification(RemoteMessage message) {
		try {
			// Title and body come from the notification part and overwrite the shared fields; the
			// tap intent carries no img_url extra.
			title = message.getNotification().getTitle();
			messageText = message.getNotification().getBody();

			Intent notificationIntent = new Intent(context, NotificationActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString( "title", title);
			bundle.putString( "message", messageText);
			notificationIntent.putExtras(bundle);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Unlike showNotification, the tap request code comes from uptime rather than the
			// notification id.
			PendingIntent contentIntent = PendingIntent.getActivity(context, (int) SystemClock.uptimeMillis(), notificationIntent, PendingIntent.FLAG_ONE_SHOT);

			NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
			bigTextStyle.setBigContentTitle(title);
			bigTextStyle.bigText(messageText);
			bigTextStyle.setSummaryText(context.getString(R.string.app_name));

			Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			NotificationCompat.Builder mBuilder =
					new NotificationCompat.Builder(this, "admin_channel")
							.setSmallIcon(R.mipmap.ic_launcher)
							.setTicker(context.getString(R.string.app_name))
							.setContentTitle(title)
							.setColor(buttonColor)
							.setContentText(messageText)
							.setAutoCancel(true)
							.setSound(alarmSound)
							.setContentIntent(contentIntent)
							.setStyle(bigTextStyle);

			if(largeIcon != null){
				mBuilder.setLargeIcon(largeIcon);
			}
			// Drawn before the share and delete intents are built, since both carry it as
			// notificationId.
			int notificationID = new Random().nextInt(60000);
			NotificationManager notificationManager =
					(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			// open intent when user click on share button
			Intent intentShare = new Intent();
			intentShare.setAction("SHARE");
			intentShare.putExtra("message", messageText);
			intentShare.putExtra("title", title);
			intentShare.putExtra("notificationId", notificationID);
			intentShare.setClass(context, NotificationReceiver.class);
			PendingIntent pendingIntentShare = PendingIntent.getBroadcast(context, (int) SystemClock.uptimeMillis(), intentShare, PendingIntent.FLAG_UPDATE_CURRENT);

			Intent delIntent = new Intent();
			delIntent.setAction("DELETE");
			delIntent.putExtra("notificationId", notificationID);
			delIntent.setClass(context, NotificationReceiver.class);

			PendingIntent deleteContentIntent = PendingIntent.getBroadcast(context, (int) SystemClock.uptimeMillis(), delIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			NotificationCompat.Action shareAction = new NotificationCompat.Action.Builder(
					0, getString(R.string.share_notification), pendingIntentShare)
					.setAllowGeneratedReplies(true)
					.build();
			mBuilder.addAction(shareAction);
			// This path always adds share then delete, with no translate button and no picture.
			mBuilder.addAction(0, getString(R.string.delete), deleteContentIntent);

			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
				NotificationChannel channel = new NotificationChannel("admin_channel", "Quran", NotificationManager.IMPORTANCE_DEFAULT);
				notificationManager.createNotificationChannel(channel);
			}
			notificationManager.notify(notificationID, mBuilder.build());
		} catch (Exception e) {
			// Any exception while building or posting is logged under dev_testing and the message
			// is dropped.
			Log.e("dev_testing", "notification message and exception is : " + e.getMessage());
		}
	}
}
