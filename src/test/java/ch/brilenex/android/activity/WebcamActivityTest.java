/*
 * Tests of the webcam screen, which shows the same webcams in a list and in a grid carpet. The
 * first test switches views, reloads, opens a webcam's detail, refreshes its image and opens it
 * zoomed; the second checks that the zoomable view finishes when its URL is not an image. The
 * third skips the server feed and puts JSON in the cache through DataManagerTest.cache, to check a
 * webcam without carpet image data and that a reload whose feed lacks a field does not stop later
 * reloads. Reloads are detected by the grid getting a new adapter object.
 */
package ch.brilenex.android.activity;

import static ch.brilenex.android.activity.NewsActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import ch.brilenex.android.BrilenexActivity;
import ch.brilenex.android.R;
import ch.brilenex.android.StartApp;
import ch.brilenex.android.TestHost;
import ch.brilenex.android.activity.detail.DetailActivity;
import ch.brilenex.android.activity.detail.ZoomableImageActivity;
import ch.brilenex.android.data.DataManager;
import ch.brilenex.android.data.DataManager.DataSettings.URLXML;
import ch.brilenex.android.data.DataManagerTest;
import ch.brilenex.android.view.ImageCarpetView;

import com.garrelia.library.image.ZoomableImageView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class WebcamActivityTest {
	@BeforeClass
	public static void startServer() throws Exception {
		TestHost.startFeedServer();
	}

	@Test
	public void webcamsFillTheCarpetReloadAndOpenTheirImages() throws Exception {
		BrilenexActivity dashboard = StartApp.startDashboard();
		dashboard.onWebcamClick(dashboard.findViewById(R.id.navigationbar));
		Intent intent = shadowOf(dashboard).getNextStartedActivity();
		WebcamActivity webcams = Robolectric.buildActivity(WebcamActivity.class, intent).setup().get();
		GridView grid = (GridView) webcams.findViewById(R.id.carpet_grid);
		ListView list = (ListView) webcams.findViewById(R.id.carpet_list);
		TestHost.waitFor("the webcams", () -> grid.getAdapter() != null);

		ImageCarpetView carpet = (ImageCarpetView) webcams.findViewById(R.id.imagecarpetview);
		// The screen opens in list view, and the left segment button switches it to the grid
		// carpet.
		assertEquals(ImageCarpetView.VIEW_LIST, carpet.getDisplayedChild());
		webcams.findViewById(R.id.toolbar_button_seg_left).performClick();
		assertEquals(ImageCarpetView.VIEW_CARPET, carpet.getDisplayedChild());
		assertEquals(2, grid.getAdapter().getCount());
		// Row 1 of the list is the second webcam in the feed.
		assertEquals("Webcam Summit", text(list.getAdapter().getView(1, null, list), R.id.carpet_list_item_title));
		// The adapter is kept so the wait can see the reload replace it.
		ListAdapter first = grid.getAdapter();
		webcams.findViewById(R.id.toolbar_button_left).performClick();
		TestHost.waitFor("the reload", () -> grid.getAdapter() != first);

		// The first grid cell opens its webcam in the detail screen.
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		DetailActivity detail = Robolectric.buildActivity(DetailActivity.class,
				shadowOf(webcams).getNextStartedActivity()).setup().get();
		View root = detail.getWindow().getDecorView();
		assertEquals("Webcam Village Square", text(root, R.id.map_detail_title));
		ImageView image = (ImageView) detail.findViewById(R.id.map_detail_image);
		TestHost.waitFor("the webcam image", () -> image.getDrawable() != null);
		assertEquals(View.VISIBLE, detail.findViewById(R.id.map_detail_image_magnifier).getVisibility());
		View refresh = detail.findViewById(R.id.navigationbar_image_button_right);
		assertEquals(View.VISIBLE, refresh.getVisibility());
		// Clearing the drawable makes the wait below prove that the refresh loaded the image
		// again.
		image.setImageDrawable(null);
		refresh.performClick();
		TestHost.waitFor("the refreshed image", () -> image.getDrawable() != null);

		image.performClick();
		Intent zoom = shadowOf(detail).getNextStartedActivity();
		// The zoomable screen gets the full image's URL from the webcam.
		assertEquals("http://localhost:8080/image_blue.png", zoom.getStringExtra(ZoomableImageActivity.BUNDLE_EXTRA_IMAGEURL));
		ZoomableImageActivity zoomable = Robolectric.buildActivity(ZoomableImageActivity.class, zoom).setup().get();
		ViewGroup content = (ViewGroup) zoomable.findViewById(android.R.id.content);
		// Once the image has loaded, the content view holds a ZoomableImageView.
		TestHost.waitFor("the full image", () -> content.getChildAt(0) instanceof ZoomableImageView);
		assertTrue(((ImageView) content.getChildAt(0)).getDrawable() != null);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aFullImageThatIsNoImageClosesTheZoomableView() throws Exception {
		TestHost.connect();
		// The URL points at an HTML page, so nothing decodes into an image and the activity must
		// finish.
		Intent zoom = new Intent().putExtra(ZoomableImageActivity.BUNDLE_EXTRA_IMAGEURL, "http://localhost:8080/info.html");
		ZoomableImageActivity zoomable = Robolectric.buildActivity(ZoomableImageActivity.class, zoom).setup().get();
		TestHost.waitFor("the zoomable view to close", zoomable::isFinishing);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aWebcamWithoutCarpetImageLoadsItsImageAndAFeedMissingAFieldKeepsRefreshWorking() throws Exception {
		StartApp.startDashboard();
		// The object is left unclosed so each cache call below can add its own end; it has null
		// carpet image data and an empty large image URL.
		String webcam = "{'title':'Pass','carpetimage_data':null,'image_w300':'http://localhost:8080/none.png','image_h480':''";
		DataManagerTest.cache(URLXML.URLWebcamXML_3_1, "{'Items':[" + webcam + ",'descr':'d'}]}");
		// Built without an intent, the screen loads the cached feed.
		WebcamActivity webcams = Robolectric.buildActivity(WebcamActivity.class).setup().get();
		GridView grid = (GridView) webcams.findViewById(R.id.carpet_grid);
		ListView list = (ListView) webcams.findViewById(R.id.carpet_list);
		TestHost.waitFor("the webcams", () -> grid.getAdapter() != null);

		ImageView cell = (ImageView) grid.getAdapter().getView(0, null, grid);
		// A cell without carpet image data is cropped to fill its space.
		assertEquals(ImageView.ScaleType.CENTER_CROP, cell.getScaleType());
		View row = list.getAdapter().getView(0, null, list);
		// The list row hides the plain image and shows the one loaded asynchronously.
		assertEquals(View.GONE, row.findViewById(R.id.carpet_list_item_image).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.carpet_list_item_asyncimage).getVisibility());

		ListAdapter first = grid.getAdapter();
		// This feed lacks the descr field; the wait checks that DataManager's webcams no longer
		// mention it after the reload.
		DataManagerTest.cache(URLXML.URLWebcamXML_3_1, "{'Items':[" + webcam + "}]}");
		webcams.findViewById(R.id.toolbar_button_left).performClick();
		TestHost.waitFor("the failed reload", () -> DataManager.getInstance().getWebcams().toString().indexOf("descr") < 0);
		DataManagerTest.cache(URLXML.URLWebcamXML_3_1, "{'Items':[" + webcam + ",'descr':'e'}]}");
		// The button is clicked again on each poll; performClick returns true when a listener
		// handled it, so the adapter check runs each time until a reload succeeds.
		TestHost.waitFor("a reload after it", () -> webcams.findViewById(R.id.toolbar_button_left).performClick()
				&& grid.getAdapter() != first);
	}
}
