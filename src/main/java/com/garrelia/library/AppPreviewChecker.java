/*
 * Asks a remote service whether the installed preview build may still be used and, if the answer
 * is no, shows a blocking dialog that offers links and then closes the activity. A caller takes
 * the shared instance from getInstance, which arms the static flag, then calls validate with an
 * activity to register a static connectivity receiver. When a broadcast reports an active network
 * while the flag is set, the receiver clears it and starts a fresh task bound to the shared
 * instance's activity. That task unregisters the receiver, posts the app id, version and platform
 * as JSON in the background, and parses the reply on the UI thread.
 */
package com.garrelia.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class AppPreviewChecker extends AsyncTask<String, Long, String> {

	private static final boolean D = true;
	private static final int TIMEOUT_MILLISEC = 100;
	private static String TAG = "AppPreviewChecker";
	/**
	 * The receiver reads its activity from this instance, so validate should be called on it for
	 * the started task to get an activity.
	 */
	private static AppPreviewChecker INSTANCE;
	/**
	 * Set by getInstance and cleared by the receiver before it starts a task; while it is false,
	 * broadcasts start nothing.
	 */
	private static boolean runFirstTime;

	private Activity mApp;
	private String mUrl = "https://validator.example/preview/api/validate.json";
	private static String postParamBundlename = "app-id";
	private static String postParamVersion = "app-version";
	private static String postParamPlatform = "platform";
	private static String platform = "android";

	private static String defaultTitle = "Preview no more valid";
	private static String previewBtnText = "Load Preview";
	private static String storeBtnText = "Open Store";
	private static String defaultNegativeBtn = "OK";

	// dynamic Parameter
	private String title;
	private String message;
	private String previewUrl;
	private String storeUrl;

	public AppPreviewChecker(){

	}

	/**
	 * check a Preview is Valid, shows a dialog if not
	 * 
	 * @param app activity used for the check and the dialog
	 */
	public AppPreviewChecker(Activity app) {
		mApp = app;
	}

	public static AppPreviewChecker getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new AppPreviewChecker();
		}
		runFirstTime = true;
		if (D) Log.d(TAG, "run First Time True");
		return INSTANCE;
	}

	public void validate(Activity app) {
		mApp = app;
		IntentFilter filter = new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION);
		// The receiver is static, so the object registered here is the same one that onPreExecute
		// later unregisters from the task's activity.
		mApp.registerReceiver(mInternetPreviewConnectionReceiver, filter);
	}

	private static BroadcastReceiver mInternetPreviewConnectionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (D) Log.d(TAG, "on Receive Broadcast");
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetInfo = connectivityManager
					.getActiveNetworkInfo();
			// A null active network means no connection, so nothing starts and the receiver stays
			// registered for the next broadcast.
			if (activeNetInfo != null) {
				if (runFirstTime) {
					runFirstTime = false;
					if (D) Log.d(TAG, "runFirstTime False");
					new AppPreviewChecker(AppPreviewChecker.getInstance().mApp).execute((String[]) null);
				}
			}
		}
	};

	private String validatePreview() {
		HttpURLConnection c = null;
		OutputStream os = null;

		String versionname = "";
		String packageName = null;
		try {
			packageName = mApp.getPackageName();			
			versionname = mApp.getPackageManager().getPackageInfo(
					mApp.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			if (D) e.printStackTrace();
		}

		// wenn im Simulator Preview testen
		if (Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator")) {
			 // platform is static, so once switched here it stays switched for every later check
			 // in the process.
			 platform = "android_simulator";
		} 

		// For package com.example.app at version 1.2 this builds
		// {"app-id":"com.example.app","app-version":"1.2","platform":"android"}; if the package
		// lookup failed, the version is the empty string.
		String postMessage = "{\"" + postParamBundlename + "\":\"" + packageName
				+ "\",\"" + postParamVersion + "\":\"" + versionname
				+ "\",\"" + postParamPlatform + "\":\"" + platform + "\"}";
		if (D) Log.d(TAG, "Message: " + postMessage);

		try {
			URL url_connection = new URL(mUrl);
			if (D) Log.d(TAG, "The connecting url is: "
					+ url_connection.getProtocol() + " + "
					+ url_connection.getHost() + " + "
					+ url_connection.getFile());

			c = (HttpURLConnection) url_connection.openConnection();
			c.setRequestMethod("POST");
			// ini connection streams
			c.setDoOutput(true);
			c.setDoInput(true);

			OutputStream os1 = c.getOutputStream();
			os = new BufferedOutputStream(os1);
			OutputStreamWriter bos = new OutputStreamWriter(os);
			// Closing the writer flushes the buffered stream, so the whole body reaches the server
			// before the response code is read.
			bos.write(postMessage);
			// make sure data gets written out to Server
			bos.close();
			c.connect();

			// check status code
			if (c.getResponseCode() == HttpURLConnection.HTTP_OK) {
				BufferedReader r = new BufferedReader(new InputStreamReader(
						c.getInputStream()));
				StringBuilder total = new StringBuilder();
				String line;
				while ((line = r.readLine()) != null) {
					total.append(line);
				}

				// Lines are joined without separators and anything before the first brace is
				// dropped, so a body of ok{"valid":false} becomes {"valid":false}.
				String s = total.substring(total.indexOf("{"));
				if (D) Log.d(TAG, "Response Message" + s);
				return s;
			} else {
				// wenn checken nicht erfolgreich ist, dann Preview lassen
				runFirstTime = false;
				// org.json accepts the unquoted key, so this parses as valid true and the dialog
				// is skipped.
				return "{valid:true}";
			}
		} catch (IOException e) {
			if (D) Log.e(TAG, "Exception: " + e);
			if (D) e.printStackTrace();
			// wenn checken nicht erfolgreich ist, dann Preview lassen
			return "{valid:true}";
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Runs on the UI thread before the request, so no later connectivity broadcast can start a
		// second task while this one is running.
		mApp.unregisterReceiver(mInternetPreviewConnectionReceiver);
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		mApp.unregisterReceiver(mInternetPreviewConnectionReceiver);
	};

	@Override
	protected String doInBackground(String... params) {
		if (D) Log.d(TAG, "BroadcastReceiver unregistered");
		return validatePreview();
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);

		JSONObject json;
		try {
			json = new JSONObject(result);
			// getBoolean throws if valid is missing or not a boolean; the outer catch then only
			// logs, and no dialog appears.
			if (json.getBoolean("valid") == true) {
				if (D) Log.d(TAG, "App is Valid");
				cancel(true);
			} else {
				if (D) Log.d(TAG, "App is not Valid");
				try {
					title = json.getString("title");
				} catch (JSONException e) {
					title = defaultTitle;
				}
				try {
					message = json.getString("message");
				} catch (JSONException e) {
					message = "";
				}
				try {
					previewUrl = json.getString("update");
				} catch (JSONException e) {
					previewUrl = null;
				}
				try {
					storeUrl = json.getString("appstore");
				} catch (JSONException e) {
					storeUrl = null;
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(mApp);
				builder.setTitle(title);
				// Not cancelable, so the dialog closes only through a button, and every button
				// finishes the activity.
				builder.setCancelable(false);
				if (message != null)
					builder.setMessage(message);
				// Each optional button appears only when the reply carries its key: update for the
				// preview link, appstore for the store link.
				if (previewUrl != null)
					builder.setNeutralButton(previewBtnText, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							openURL(previewUrl);
							dialog.cancel();
							mApp.finish();
						}
					});
				if (storeUrl != null)
					builder.setPositiveButton(storeBtnText, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							openURL(storeUrl);
							dialog.cancel();
							mApp.finish();
						}
					});
				builder.setNegativeButton(defaultNegativeBtn,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								mApp.finish();
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			}
		} catch (JSONException e) {
			if (D) Log.e(TAG, "Validation failed: JSON couldn't get parsed");
		}

	}

	/**
	 * Passes the URL from the reply to whichever activity handles ACTION_VIEW, started from the
	 * checked activity just before it finishes.
	 */
	protected void openURL(String url) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		mApp.startActivity(i);
	}

}
