// Stand-in for the Facebook Android SDK's Facebook: nobody signs in, so sign-in and dialogs cancel.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class Facebook {
	private static final String TAG = "Facebook";
	private final String mAppId;
	private String mAccessToken;
	private long mAccessExpires;

	/**
	 * Answers of sign-in and dialogs.
	 */
	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	/**
	 * A null appId is kept here, while the SDK's constructor throws IllegalArgumentException for
	 * it.
	 */
	public Facebook(String appId) {
		this.mAppId = appId;
	}

	/**
	 * No one can sign in here, so the listener hears a cancel.
	 */
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		Log.i(TAG, "authorize " + mAppId + " for " + String.join(",", permissions));
		listener.onCancel();
	}

	/**
	 * Sign-in never starts an activity here, so there is no result to take.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * Logs the dialog that would show and answers cancel.
	 */
	public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
		StringBuilder sb = new StringBuilder("dialog " + action);
		for (String key : parameters.keySet()) {
			sb.append(' ').append(key).append('=').append(parameters.get(key));
		}
		Log.i(TAG, sb.toString());
		listener.onCancel();
	}

	/**
	 * A token is set and has no expiry (0) or expires later than now.
	 */
	public boolean isSessionValid() {
		return mAccessToken != null
				&& (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public void setAccessToken(String token) {
		this.mAccessToken = token;
	}

	public long getAccessExpires() {
		return mAccessExpires;
	}

	public void setAccessExpires(long time) {
		this.mAccessExpires = time;
	}
}
