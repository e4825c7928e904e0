/*
 * Turns incoming push messages into system notifications. onHandleIntent copies the message extras
 * (sound, vibration, image URL, text, link, tag, id) into static fields. It then either calls
 * sendNotification directly or first downloads the image with AsyncImgLoader, which calls
 * sendNotification when it finishes. sendNotification builds the notification from those static
 * fields and then resets them, so the fields pass state from the handler to the builder, and
 * sometimes across threads. Messages tagged "active_users" are read and logged but produce no
 * notification.
 */
package com.galtetec.fondos4khd;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.InputStream;
import java.net.URL;

public class GcmIntentService extends IntentService {
	/**
	 * The ID never changes, so each new notification replaces the one already in the tray instead
	 * of stacking.
	 */
	public static final int NOTIFICATION_ID = 1;
	private static final String TAG = "GcmIntentService";
	NotificationCompat.Builder builder;
	/**
	 * Written by AsyncImgLoader.onPostExecute just before sendNotification reads it. It is not
	 * cleared by the reset in sendNotification, and it is null after a failed download.
	 */
	private static Bitmap img_bm;
	private static String msg = "";
	private static String url = "";
	private static String tag = "";
	private static String id_not = "";
	private static String vibrate = "";
	/**
	 * setSound parses this value as an int. The default "0" matches no case, so it falls to the
	 * default branch and still plays s6.
	 */
	private static String sound = "0";
	private static String image = "";

	private NotificationManager mNotificationManager;

	public GcmIntentService() {
		super("GCM_SENDER_ID_PLACEHOLDER");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// Classifies the intent as a send error, a deleted-messages notice or a normal message.
		// Only the last kind is processed below.
		String messageType = gcm.getMessageType(intent);

		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			// Send-error and deleted types fall through with empty branches, so they only reach
			// the final completeWakefulIntent call.
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
					.equals(messageType)) {
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType)) {
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {
				/*
				 * Sound
				 */
				if (intent.hasExtra("sound")) {
					sound = intent.getExtras().getString("sound");
				}
				/*
				 * Vibrate
				 */
				if (intent.hasExtra("vibrate")) {
					vibrate = intent.getExtras().getString("vibrate");
				}

				/*
				 * Image
				 */
				if (intent.hasExtra("url_img_not")) {
					image = intent.getExtras().getString("url_img_not");
				}

				/*
				 * Notification body
				 */
				if (intent.hasExtra("title_msg")) {
					msg = intent.getExtras().getString("title_msg");
				}
				/*
				 * Url
				 */
				if (intent.hasExtra("url_msg")) {
					url = intent.getExtras().getString("url_msg");
				}

				/*
				 * Tag
				 */
				if (intent.hasExtra("tag_msg")) {
					tag = intent.getExtras().getString("tag_msg");
				}

				/*
				 * Id
				 */
				if (intent.hasExtra("id_not")) {
					id_not = intent.getExtras().getString("id_not");
				}

				// An extra missing from this message leaves the field with whatever the last reset
				// or the last message put there.
				Log.d(TAG, "Mensaje: " + msg);

				// Send notification unless the message is an active-users ping
				if (tag == null || !tag.equals("active_users")) {

					Context ctx = getApplicationContext();
					// With an image URL, the notification is deferred until the download ends. The
					// worked path is execute, then doInBackground, then onPostExecute, which sets
					// img_bm and calls sendNotification.
					if (image.length() > 0) {
						new AsyncImgLoader(ctx).execute();
					} else {
						sendNotification(ctx);
					}

				}

				Log.i(TAG, "Received: " + extras.toString());
			}
		}
		// Runs after any image download has only been started. The deferred notification is
		// therefore posted after this call.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	/**
	 * Builds and posts a notification from the static fields, then resets them to their defaults
	 * for the next message.
	 */
	private void sendNotification(Context ctx) {

		Log.i(TAG, "sendNotification... ");

		int icon = R.drawable.ic_launcher;
		long when = System.currentTimeMillis();

		mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);

		String title = ctx.getString(R.string.app_name);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this).setSmallIcon(icon).setContentTitle(title)
				.setContentText(msg)
				.setTicker(msg)
				.setAutoCancel(true).setWhen(when);

		// Sound, vibration and image are applied in this order. setImage comes last because it
		// replaces the builder's content with a custom view.
		setSound(ctx, mBuilder);

		setVibrate(ctx);

		setImage(ctx, mBuilder);
		
		Log.v("TAG",tag);		

		// The tap target depends on tag, so tag must still hold this message's value here, before
		// the reset below.
		Intent notificationIntent = getIntent(ctx);
		
		// Request code 0 plus FLAG_UPDATE_CURRENT reuse one PendingIntent and overwrite its data
		// and extras, so tapping follows the latest message.
		PendingIntent intent = PendingIntent.getActivity(ctx, 0,notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		mBuilder.setContentIntent(intent);

		

		Notification n;
		// build() is available from API 16. Older devices use the deprecated getNotification().
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			n = mBuilder.build();
		} else {
			n = mBuilder.getNotification();
		}

		mNotificationManager.notify(NOTIFICATION_ID, n);

		// Resets the fields so the next message does not inherit this one's text, link, tag or
		// options. sound goes back to "0".
		msg = "";
		url = "";
		tag = "";
		id_not = "";
		vibrate = "";
		sound = "0";
		image = "";

	}

	/*
	 * Set Sound
	 */
	private void setSound(Context ctx, NotificationCompat.Builder mBuilder) {

		String res_base_dir = "android.resource://" + ctx.getPackageName()
				+ "/";

		// A null or empty sound skips setSound entirely, so the notification is silent. A
		// non-numeric value makes parseInt throw NumberFormatException.
		if (sound != null && sound.length() > 0) {
			// The values 1 to 6 pick raw sounds s1 to s6, and any other number picks s6. For
			// example, "3" becomes res_base_dir plus the resource id of R.raw.s3.
			switch (Integer.parseInt(sound)) {
			case 1:
				mBuilder.setSound(
						  Uri.parse(res_base_dir+R.raw.s1)
						);
				break;
			case 2:
				mBuilder.setSound(
						  Uri.parse(res_base_dir+R.raw.s2)
						);
				break;
			case 3:
				mBuilder.setSound(
						  Uri.parse(res_base_dir+R.raw.s3)
						);
				break;
			case 4:
				mBuilder.setSound(
						  Uri.parse(res_base_dir+R.raw.s4)
						);
				break;
			case 5:
				mBuilder.setSound(
						  Uri.parse(res_base_dir+R.raw.s5)
						);
				break;
			case 6:
				mBuilder.setSound(
						  Uri.parse(res_base_dir+R.raw.s6)
						);
				break;
			default:
				mBuilder.setSound(
						  Uri.parse(res_base_dir+R.raw.s6)
						);
				break;
			}
		}

	}

	/*
	 * Set vibrate
	 */
	private void setVibrate(Context ctx) {

		// The pattern alternates off and on times in ms, starting with 0 ms of delay. It gives
		// four 200 ms pulses separated by gaps of 200, 500 and 200 ms, about 1700 ms in total. A
		// repeat index of -1 plays it once.
		long[] pattern = { 0, 200, 200, 200, 200, 500, 200, 200 };

		// Only the value "1" vibrates. The vibration starts immediately, apart from the
		// notification itself, and the default "" never vibrates.
		if (vibrate.equalsIgnoreCase("1")) {
			((Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE))
					.vibrate(pattern, -1);
		}

	}

	/*
	 * Set image
	 */
	private void setImage(Context ctx, NotificationCompat.Builder mBuilder) {
		// Puts the downloaded bitmap into the not_img layout and also uses it as the large icon.
		// img_bm may be null here if the download failed.
		if (image.length() > 0) {

			RemoteViews notificationView = new RemoteViews(
					ctx.getPackageName(), R.layout.not_img);

			notificationView.setImageViewBitmap(R.id.not_image, img_bm);

			mBuilder.setContent(notificationView);

			mBuilder.setLargeIcon(img_bm);

		}
	}

	private Intent getIntent(Context ctx) {
		
		Intent notificationIntent;
		
		// "url" and "open_browser" both open url with ACTION_VIEW. Any other tag opens
		// SplashActivity with a "reorder" extra, which SplashActivity checks to jump straight to
		// MainActivity.
		if(tag.equals("url")){
			notificationIntent = new Intent(Intent.ACTION_VIEW);
			notificationIntent.setData(Uri.parse(url));
		} else if(tag.equals("open_browser")){
			notificationIntent = new Intent(Intent.ACTION_VIEW);
			notificationIntent.setData(Uri.parse(url));
		} else {
			notificationIntent = new Intent(ctx, SplashActivity.class);
			notificationIntent.putExtra("reorder", true);
		}
		
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		
		return notificationIntent;
		
	}

	/**
	 * Downloads the notification image off the main thread, then posts the notification from
	 * onPostExecute.
	 */
	private class AsyncImgLoader extends AsyncTask<String, Integer, String> {

		InputStream imageStream;
		Bitmap bm;
		Context ctx;

		public AsyncImgLoader(Context ctx) {
			this.ctx = ctx;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {

			String res = "";

			try {

				// The cast assumes URL.getContent returns a stream for this URL. Any exception,
				// including a failed cast or a network error, is caught below, and bm then stays
				// null.
				imageStream = (InputStream) new URL(image).getContent();
				bm = BitmapFactory.decodeStream(imageStream);
				imageStream.close();

				Log.i(TAG, "Downloading pic...");

			} catch (Exception e) {
				// The error text is returned, but onPostExecute does not use it.
				res = e.getMessage();
			}

			return res;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);

		}

		@Override
		protected void onPostExecute(String result) {

			super.onPostExecute(result);

			if (bm != null) {
				Log.i(TAG,
						"Pic downloaded... " + bm.getWidth() + " / "
								+ bm.getHeight());
			}
			// Assigned even when bm is null, so a failed download does not reuse an older picture.
			img_bm = bm;

			sendNotification(ctx);

		}
	}

}
