/*
 * Tests of the app start from a push. push builds the dashboard with STARTED_FROM_PUSH and a
 * bundle naming the push file, follows the intent it starts to PushWelcomeActivity, and waits
 * until the push's dialog shows its negative button. The tests then press dialog buttons and read
 * the intents started by the push screen or the application. dialog always returns the latest
 * dialog, so after each reflective showDetailDialog call it refers to the new dialog. click calls
 * TestHost.idle after the button so its effects are done before the test checks them.
 */
package ch.brilenex.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import ch.brilenex.android.BrilenexActivity;
import ch.brilenex.android.R;
import ch.brilenex.android.TestHost;
import ch.brilenex.android.activity.detail.DetailActivity;
import ch.brilenex.android.data.DataManager.PushFileHandler.PushFileData;
import ch.brilenex.android.data.entities.Event;

import java.lang.reflect.Method;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PushWelcomeActivityTest {
	@BeforeClass
	public static void startServer() throws Exception {
		TestHost.startFeedServer();
	}

	/** Starts the app from a push of the given file and waits, past the carousel, for the push's dialog. */
	private static PushWelcomeActivity push(String file) throws Exception {
		Bundle bundle = new Bundle();
		bundle.putString("file", file);
		Intent start = new Intent().putExtra(BrilenexActivity.STARTED_FROM_PUSH, true)
				.putExtra(BrilenexActivity.EXTRA_PUSH_BUNDLE, bundle);
		BrilenexActivity dashboard = Robolectric.buildActivity(BrilenexActivity.class, start).setup().get();
		// A start from a push must hand over to the push screen rather than stay on the dashboard.
		Intent next = shadowOf(dashboard).getNextStartedActivity();
		assertEquals(PushWelcomeActivity.class.getName(), next.getComponent().getClassName());
		// Taken before the push screen is built, so the check below proves at least 2000 ms pass
		// before the dialog is ready.
		long begin = System.currentTimeMillis();
		PushWelcomeActivity push = Robolectric.buildActivity(PushWelcomeActivity.class, next).setup().get();
		// The dialog counts as shown once its negative button is visible.
		TestHost.waitFor("the push dialog",
				() -> dialog().getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility() == View.VISIBLE);
		assertTrue(System.currentTimeMillis() - begin >= 2000);
		return push;
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void click(int button) {
		dialog().getButton(button).performClick();
		TestHost.idle();
	}

	@Test
	public void urlPushOpensItsTargetOverItsBackground() throws Exception {
		TestHost.connect();
		PushWelcomeActivity push = push("welcome.push");
		// The message comes from the welcome.push file.
		assertEquals("Welcome to the valley!", shadowOf(dialog()).getMessage());
		// The push's background image must have been loaded into the screen.
		assertNotNull(((ImageView) push.findViewById(R.id.push_background_image)).getDrawable());

		// For this push the positive button opens its URL with ACTION_VIEW and finishes the push
		// screen.
		click(DialogInterface.BUTTON_POSITIVE);
		Intent view = shadowOf(push).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://localhost:8080/info.html", view.getDataString());
		assertTrue(push.isFinishing());
	}

	@Test
	public void eventPushReloadsTheEventsAndOpensTheEvent() throws Exception {
		TestHost.connect();
		// The events as loaded before the pushed event was published.
		TestHost.store("URLEventXML", new JSONObject("{Items:[]}"));
		PushWelcomeActivity push = push("event.push");

		click(DialogInterface.BUTTON_POSITIVE);
		// The detail screen is started from the application context, not from the push screen, so
		// its intent is read from the application's shadow.
		Intent detail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("Christmas Market", ((Event) detail.getSerializableExtra(DetailActivity.DETAIL_DATA)).getTitle());
		assertTrue(push.isFinishing());
	}

	@Test
	public void detailDialogButtonFollowsThePushType() throws Exception {
		TestHost.connect();
		PushWelcomeActivity push = push("welcome.push");
		// showDetailDialog is private, so reflection is used to show a dialog for each push type.
		Method show = PushWelcomeActivity.class.getDeclaredMethod("showDetailDialog", PushFileData.class);
		show.setAccessible(true);

		show.invoke(push, data("Type_Plain", null));
		// A plain push has no positive button, and its negative button finishes the screen without
		// starting anything.
		assertEquals(View.GONE, dialog().getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
		click(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(push.isFinishing());
		assertNull(shadowOf(push).getNextStartedActivity());

		// A phone target is opened with ACTION_DIAL, which only shows the number without calling
		// it.
		show.invoke(push, data("Type_Phone", "tel:+41330001001"));
		click(DialogInterface.BUTTON_POSITIVE);
		Intent dial = shadowOf(push).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+41330001001", dial.getDataString());

		show.invoke(push, data("Type_Email", "mailto:info@example.org"));
		click(DialogInterface.BUTTON_POSITIVE);
		Intent mail = shadowOf(push).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:info@example.org", mail.getDataString());
	}

	private static PushFileData data(String type, String target) {
		PushFileData data = new PushFileData();
		data.type = type;
		data.target = target;
		// The type doubles as the message, so each dialog has some text to show.
		data.message = type;
		return data;
	}
}
