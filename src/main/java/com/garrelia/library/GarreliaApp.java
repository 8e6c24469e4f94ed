/*
 * Application base that stores its application context in a static field in onCreate. Every static
 * helper reads the context through that field. Before onCreate, getContext returns null and
 * readAsset and getPXfromDP throw on it.
 */
package com.garrelia.library;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Keeps the application context for library code that has none of its own, such as the caches.
 * The static calls work only after onCreate has run.
 */
public class GarreliaApp extends Application {
	private static final String TAG = "GarreliaApp";
	/**
	 * False, so the error log in readAsset never runs.
	 */
	private static final boolean D = false;

	private static Context mContext;

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = getApplicationContext();
	}

	public static Context getContext() {
		return mContext;
	}

	/**
	 * The asset's text, read as UTF-8. An asset that cannot be read gives an empty string, so
	 * callers can still replace placeholders in it.
	 */
	public static String readAsset(String path) {
		try {
			InputStream is = mContext.getAssets().open(path);
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int length;
			// read returns -1 at the end of the stream, which ends the loop.
			while ((length = is.read(buffer)) > 0) {
				os.write(buffer, 0, length);
			}
			is.close();
			return os.toString("UTF-8");
		} catch (IOException e) {
			if(D) Log.e(TAG, "Could not read asset " + path, e);
			return "";
		}
	}

	/**
	 * Converts dp to pixels at the display density, rounded.
	 */
	public static int getPXfromDP(int dp) {
		// Example: 70 dp at density 1.5 gives 105 px; at density 1.33 it gives 93.1, rounded to
		// 93.
		return Math.round(dp * mContext.getResources().getDisplayMetrics().density);
	}
}
