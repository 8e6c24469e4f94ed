/*
 * Tests the news screen, the segment that flips it to a web page, and the detail opened from a
 * row. The list is filled from the feed once the background load ends. The controller is kept so
 * that a window focus change can be sent to the activity, and the web page is read only after
 * that. The detail is built from the intent the row click starts.
 */
package ch.brilenex.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import ch.brilenex.android.BrilenexActivity;
import ch.brilenex.android.R;
import ch.brilenex.android.StartApp;
import ch.brilenex.android.TestHost;
import ch.brilenex.android.activity.detail.DetailActivity;

import com.garrelia.library.GarreliaApp;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NewsActivityTest {
	@BeforeClass
	public static void startServer() throws Exception {
		TestHost.startFeedServer();
	}

	@Test
	public void newsListShowsThePushArchiveAndTheFeedPageAndOpensTheDetail() throws Exception {
		BrilenexActivity dashboard = StartApp.startDashboard();
		dashboard.onNewsClick(dashboard.findViewById(R.id.navigationbar));
		Intent intent = shadowOf(dashboard).getNextStartedActivity();
		ActivityController<NewsActivity> controller = Robolectric.buildActivity(NewsActivity.class, intent).setup();
		NewsActivity news = controller.get();
		ListView list = (ListView) news.findViewById(R.id.news_listview);
		TestHost.waitFor("the news", () -> list.getAdapter() != null);

		ViewFlipper flipper = (ViewFlipper) news.findViewById(R.id.news_flipper);
		// While the adapter is set, the list is the view the flipper shows.
		assertEquals(list, flipper.getCurrentView());
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Season Opening", text(row, R.id.carpet_list_item_title));
		assertEquals("12.12.2026", text(row, R.id.carpet_list_item_subtitle));
		assertEquals("All lifts open from Saturday.", text(row, R.id.carpet_list_item_teaser));
		ImageView image = (ImageView) row.findViewById(R.id.carpet_list_item_image);
		// The row image is expected to be scaled to 80 dp, so its width in pixels depends on the
		// density GarreliaApp reports.
		assertEquals(GarreliaApp.getPXfromDP(80), ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

		// The left toolbar segment flips to the web view.
		news.findViewById(R.id.toolbar_button_seg_left).performClick();
		WebView web = (WebView) news.findViewById(R.id.news_webview);
		assertEquals(web, flipper.getCurrentView());
		// Focus is sent through the controller before the page is read, since the test expects the
		// page to be loaded by then.
		controller.windowFocusChanged(true);
		String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
		assertTrue(page, page.contains("<iframe src=\"https://www.facebook.com/plugins/likebox.php?"));
		// True means the WebView client handles links to that site itself instead of loading them
		// in place.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.facebook.com/"));

		// The row built earlier is passed as the clicked view, and position 0 is the same first
		// item.
		list.performItemClick(row, 0, 0);
		Intent detail = shadowOf(news).getNextStartedActivity();
		DetailActivity activity = Robolectric.buildActivity(DetailActivity.class, detail).setup().get();
		// The detail's texts are looked up from its decor view with the shared text helper.
		assertEquals("Season Opening", text(activity.getWindow().getDecorView(), R.id.map_detail_title));
		assertEquals("All lifts open from Saturday.", text(activity.getWindow().getDecorView(), R.id.map_detail_text));
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
