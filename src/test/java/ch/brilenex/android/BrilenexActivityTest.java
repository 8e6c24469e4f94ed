/*
 * Robolectric tests of the dashboard, with the local feed server running for the whole class. Most
 * tests start the dashboard through StartApp, call one of its click handlers and check the intent
 * it started. Several of them build the started activity with started. The memory game test plays
 * a full deal through the grid's adapter. The two network tests pass the splash result and
 * connectivity broadcasts by hand, to check when the dashboard requests the splash screen again.
 */
package ch.brilenex.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.ImageView;

import ch.brilenex.android.activity.InfoActivity;
import ch.brilenex.android.activity.KidsCornerActivity;
import ch.brilenex.android.activity.Splashscreen;
import ch.brilenex.android.data.DataManager;
import ch.brilenex.android.data.DataManager.DataSettings.URLXML;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class BrilenexActivityTest {
	@BeforeClass
	public static void startServer() throws Exception {
		// Started once for the class; the offline test stops it for a moment and starts it again
		// in a finally block.
		TestHost.startFeedServer();
	}

	/** The activity that the dashboard started last, created and resumed. */
	private static <T extends android.app.Activity> T started(BrilenexActivity dashboard, Class<T> type) {
		// Takes the next intent off Robolectric's queue of started activities, so each call sees a
		// new one.
		Intent intent = shadowOf(dashboard).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// setup runs the activity through create, start and resume, so its views are ready.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	@Test
	public void infoShowsTheInfoPage() throws Exception {
		BrilenexActivity dashboard = StartApp.startDashboard();
		dashboard.onInfoClick(dashboard.findViewById(R.id.navigationbar));
		InfoActivity info = started(dashboard, InfoActivity.class);

		// getLastLoadedUrl records what InfoActivity passed to loadUrl.
		assertEquals(info.getString(R.string.info_url), shadowOf((WebView) info.findViewById(R.id.info_webview)).getLastLoadedUrl());
	}

	@Test
	public void kidsCornerKeepsPairsOpenAndDealsAnewAfterVictory() throws Exception {
		BrilenexActivity dashboard = StartApp.startDashboard();
		dashboard.onKidsCornerClick(dashboard.findViewById(R.id.navigationbar));
		GridView grid = (GridView) started(dashboard, KidsCornerActivity.class).findViewById(R.id.memoryview);
		Adapter cards = grid.getAdapter();
		// 8 faces, each dealt twice.
		assertEquals(16, cards.getCount());

		// Finds the first card whose face differs from card 0. getItem returns the face resource
		// as an Integer, compared with equals.
		int miss = 1;
		while (cards.getItem(miss).equals(cards.getItem(0)))
			miss++;
		turn(grid, 0);
		turn(grid, miss);
		// Both differing cards stay open until the next tap.
		assertTrue(open(grid, 0) && open(grid, miss));
		// This tap first closes card 0 and the miss card, then opens card 0's partner as the first
		// card of a new pair.
		turn(grid, partner(cards, 0));
		assertFalse(open(grid, 0) || open(grid, miss));
		// Completes the pair of card 0 and its partner.
		turn(grid, 0);
		// Every pair is now either open or closed as a whole, so each closed card and its partner
		// form a pair. Opening the last pair brings up the victory dialog.
		for (int i = 0; i < cards.getCount(); i++) {
			if (!open(grid, i)) {
				turn(grid, i);
				turn(grid, partner(cards, i));
			}
		}
		for (int i = 0; i < cards.getCount(); i++)
			assertTrue(open(grid, i));

		AlertDialog victory = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(dashboard.getString(R.string.game_victory_message), shadowOf(victory).getMessage());
		// OK calls deal, which lays all cards face down.
		victory.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestHost.idle();
		for (int i = 0; i < cards.getCount(); i++)
			assertFalse(open(grid, i));
	}

	private static void turn(GridView grid, int position) {
		// The view is null; KidsCornerActivity's listener uses only the position.
		grid.performItemClick(null, position, position);
	}

	private static int partner(Adapter cards, int position) {
		// Ends for every position, because each face is dealt exactly twice.
		for (int i = 0; ; i++)
			if (i != position && cards.getItem(i).equals(cards.getItem(position)))
				return i;
	}

	private static boolean open(GridView grid, int position) {
		// With a null convertView, getView builds a fresh ImageView from the current state.
		ImageView card = (ImageView) grid.getAdapter().getView(position, null, grid);
		// Cards that are face down show deck_default, so any other resource means the card is
		// open.
		return shadowOf(card.getDrawable()).getCreatedFromResId() != R.drawable.deck_default;
	}

	@Test
	public void feedbackOffersTheMailAppsAChooser() throws Exception {
		BrilenexActivity dashboard = StartApp.startDashboard();
		dashboard.onFeedbackClick(dashboard.findViewById(R.id.navigationbar));

		Intent chooser = shadowOf(dashboard).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:", mail.getDataString());
		assertArrayEquals(new String[] { "feedback@example.org" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Feedback Destination Guide App", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(dashboard.getString(R.string.feedback_mail_body), mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void videoAndMobileWebsiteOpenTheirPages() throws Exception {
		// Both clicks start ACTION_VIEW intents, which are read off the queue in click order.
		BrilenexActivity dashboard = StartApp.startDashboard();
		dashboard.onVideoClick(dashboard.findViewById(R.id.navigationbar));
		Intent video = shadowOf(dashboard).getNextStartedActivity();
		dashboard.onMobileWebsiteClick(dashboard.findViewById(R.id.navigationbar));
		Intent website = shadowOf(dashboard).getNextStartedActivity();

		assertEquals(Intent.ACTION_VIEW, video.getAction());
		assertEquals(dashboard.getString(R.string.video_url), video.getDataString());
		assertEquals(Intent.ACTION_VIEW, website.getAction());
		assertEquals("http://www.tourism-portal.example", website.getDataString());
	}

	@Test
	public void aClosedDashboardNoLongerWaitsForTheNetwork() throws Exception {
		TestHost.connect();
		ActivityController<BrilenexActivity> controller = Robolectric.buildActivity(BrilenexActivity.class).setup();
		ShadowActivity shadow = shadowOf(controller.get());
		// Reports the splash screen as failed, so the dashboard waits for a network.
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, BrilenexActivity.DATASETTINGNOTLOADED, null);
		// The dashboard is destroyed before the network comes back.
		controller.pause().stop().destroy();
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
		TestHost.idle();
		// A destroyed dashboard must not request the splash screen again.
		assertNull(shadow.getNextStartedActivityForResult());
	}

	@Test
	public void offlineStartReloadsTheSplashOnceANetworkConnects() throws Exception {
		TestHost.connect();
		BrilenexActivity dashboard = Robolectric.buildActivity(BrilenexActivity.class).setup().get();
		ShadowActivity shadow = shadowOf(dashboard);
		ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
		ActivityController<Splashscreen> splash;
		// Stopped so the splash screen cannot load its data; restarted in finally so that later
		// tests still have it.
		TestHost.stopFeedServer();
		try {
			splash = Robolectric.buildActivity(Splashscreen.class, request.intent).setup();
			// Waits until the splash screen shows its alert.
			TestHost.waitFor("the offline alert", () -> ShadowDialog.getLatestDialog() != null);
		} finally {
			TestHost.startFeedServer();
		}
		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(dashboard.getString(R.string.no_main_file_and_internet), shadowOf(alert).getMessage());
		// OK finishes the splash screen with DATASETTINGNOTLOADED, as the next asserts check.
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestHost.idle();
		assertTrue(splash.get().isFinishing());
		assertEquals(BrilenexActivity.DATASETTINGNOTLOADED, shadowOf(splash.get()).getResultCode());
		splash.pause().stop();
		// The splash screen's result is handed back to the dashboard here, by hand.
		shadow.receiveResult(request.intent, shadowOf(splash.get()).getResultCode(), null);
		// A failed load must not start the splash screen again before a network connects.
		assertNull(shadow.getNextStartedActivityForResult());

		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// A broadcast of a connected wifi network must start the splash screen again.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
		TestHost.idle();
		ShadowActivity.IntentForResult reload = shadow.getNextStartedActivityForResult();
		assertEquals(Splashscreen.class.getName(), reload.intent.getComponent().getClassName());
		Splashscreen again = Robolectric.buildActivity(Splashscreen.class, reload.intent).setup().get();
		// Waits until the reloaded splash screen finishes by itself.
		TestHost.waitFor("the reloaded splash screen", () -> again.isFinishing());
		assertNotEquals(BrilenexActivity.DATASETTINGNOTLOADED, shadowOf(again).getResultCode());
		assertEquals("http://localhost:8080/events.json",
				DataManager.getInstance().getDataSettings().getURLForXML(URLXML.URLEventXML));
		// The same broadcast after a successful load must start nothing.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
		TestHost.idle();
		assertNull(shadow.getNextStartedActivityForResult());
	}
}
