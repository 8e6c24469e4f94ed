/*
 * Base screen that ties one Flurry analytics session to the visible lifetime of each subclass.
 * onStart opens the session with the key from resources and logs an event built from the
 * subclass's label, and onStop closes it. Subclasses supply flurryDescripton and may call
 * noInternetAlert.
 */
package ch.brilenex.android.activity;

import android.app.Activity;
import android.app.AlertDialog;

import ch.brilenex.android.R;

import com.flurry.android.FlurryAgent;

/**
 * Base of the screens. The Flurry session spans the visible lifetime, from onStart to onStop, and
 * each start logs the screen named by flurryDescripton().
 */
public abstract class FlurryActivity extends Activity {

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, this.getString(R.string.flurry_app_key));
		FlurryAgent.onEvent("\ufffdffne " + this.flurryDescripton());
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Matches the onStartSession call in onStart, so each visible span opens and closes one
		// session.
		FlurryAgent.onEndSession(this);
	}

	/**
	 * Event label sent in onStart.
	 */
	protected abstract String flurryDescripton();

	/**
	 * Tells the user that the data could not be loaded. The ok button only closes the dialog.
	 */
	public void noInternetAlert() {
		new AlertDialog.Builder(this).setMessage(R.string.no_internet_dialog)
				.setPositiveButton(R.string.ok, null).show();
	}
}
