/*
 * Tests how AppPreviewChecker handles a reply by calling onPostExecute directly on a freshly set
 * up activity and reading the dialog it shows. A reply with valid false shows a dialog whose
 * title, message and buttons depend on which fields are present. Clicking a button is followed
 * through the shadowed activity.
 */
package com.garrelia.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import ch.brilenex.android.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The checker posts to a fixed address that no setting changes, so only its handling of a reply
 * is tested here, never the request.
 */
@RunWith(RobolectricTestRunner.class)
public class AppPreviewCheckerTest {

	/**
	 * A hidden button gives null, so absent buttons can be told apart from buttons with text.
	 */
	private static String button(AlertDialog dialog, int which) {
		TextView b = dialog.getButton(which);
		return b.getVisibility() == View.VISIBLE ? b.getText().toString() : null;
	}

	@Test
	public void aReplyWithValidFalseShowsTheDialogWithTheButtonsItNames() {
		Activity app = Robolectric.buildActivity(Activity.class).setup().get();
		// With only valid false in the reply, the default title is used and only the OK button
		// shows.
		new AppPreviewChecker(app).onPostExecute("{\"valid\":false}");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Preview no more valid", shadowOf(dialog).getTitle().toString());
		assertNull(button(dialog, DialogInterface.BUTTON_NEUTRAL));
		assertNull(button(dialog, DialogInterface.BUTTON_POSITIVE));
		assertEquals("OK", button(dialog, DialogInterface.BUTTON_NEGATIVE));

		// The update field adds the Load Preview button, and the appstore field adds the Open
		// Store button.
		new AppPreviewChecker(app).onPostExecute("{\"valid\":false,\"title\":\"Ended\",\"message\":\"Get the app\","
				+ "\"update\":\"http://localhost/preview\",\"appstore\":\"market://details?id=x\"}");
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Ended", shadowOf(dialog).getTitle().toString());
		assertEquals("Get the app", shadowOf(dialog).getMessage().toString());
		assertEquals("Load Preview", button(dialog, DialogInterface.BUTTON_NEUTRAL));
		assertEquals("Open Store", button(dialog, DialogInterface.BUTTON_POSITIVE));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the work the click posted before the started activity is read.
		TestHost.idle();
		Intent store = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=x", store.getDataString());
		// Opening the store view for the appstore URL also finishes the activity.
		assertTrue(app.isFinishing());
	}
}
