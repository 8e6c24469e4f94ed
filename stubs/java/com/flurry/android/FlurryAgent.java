// Stand-in for the Flurry analytics SDK's FlurryAgent: sessions and events go to the log.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {
	private static final String TAG = "FlurryAgent";

	private FlurryAgent() {
	}

	public static void onStartSession(Context context, String apiKey) {
		Log.i(TAG, "start session " + apiKey + " in " + context.getClass().getName());
	}

	public static void onEndSession(Context context) {
		Log.i(TAG, "end session in " + context.getClass().getName());
	}

	public static void onEvent(String eventId) {
		Log.i(TAG, "event " + eventId);
	}
}
