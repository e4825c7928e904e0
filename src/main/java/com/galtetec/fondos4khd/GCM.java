/*
 * Registers the device for push messages and sends the resulting id, with App.UserEmail, to the
 * backend, off the main thread. register() returns at once when an id is already stored; otherwise
 * its background task asks GoogleCloudMessaging for an id, posts it through
 * sendRegistrationIdToBackend and only then stores it.
 */
package com.galtetec.fondos4khd;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Registra el dispositivo en GCM y envia el registration_id, con el email del usuario, al
 * backend. Un id ya guardado no se vuelve a pedir ni a enviar.
 */
public class GCM {

	private static final String TAG = "GCM";
	private Context ctx;

	public GCM(Context ctx) {
		this.ctx = ctx;
	}

	public void register() {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// Any stored non-empty id counts as done, so registration and the backend post happen once
		// per install unless the preference is cleared.
		if (prefs.getString(App.PROPERTY_REG_ID, "").length() > 0) {
			return;
		}
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					String regid = GoogleCloudMessaging.getInstance(ctx).register(App.SENDER_ID);
					sendRegistrationIdToBackend(regid);
					// Saving after the post means a failed post (IOException) stores nothing and
					// the next register() tries both steps again.
					prefs.edit().putString(App.PROPERTY_REG_ID, regid).commit();
				} catch (IOException e) {
					Log.e(TAG, "Registration failed: " + e);
				}
				return null;
			}
		}.execute();
	}

	private void sendRegistrationIdToBackend(String regid) throws IOException {
		String body = new Uri.Builder().appendQueryParameter("regId", regid)
				.appendQueryParameter("email", App.UserEmail).build().getEncodedQuery();
		HttpURLConnection conn = (HttpURLConnection) new URL(App.BASE_URL + "/").openConnection();
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = conn.getOutputStream();
		out.write(body.getBytes("UTF-8"));
		out.close();
		// A reply other than 200 becomes an IOException, so register's catch logs it and the id
		// stays unsaved.
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new IOException("Backend answered " + conn.getResponseCode());
		}
	}
}
