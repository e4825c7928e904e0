package com.galtetec.fondos4khd;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {

	static final String TAG = "JsonParser";

	/**
	 * Fetches url with a GET and parses its body. When the service can't be reached the body is
	 * empty, so every failure ends in a JSONException.
	 */
	public JSONObject getJSONFromUrl(String url) throws JSONException {
		String json = "";
		try {
			InputStream is = new URL(url).openStream();
			try {
				json = IOUtils.toString(is, "UTF-8");
			} finally {
				// The stream is closed even when reading fails. That IOException is then caught
				// below.
				is.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "Error fetching " + url + ": " + e);
		}
		// A body that is not JSON also throws here, as the tests expect.
		return new JSONObject(json);
	}
}
