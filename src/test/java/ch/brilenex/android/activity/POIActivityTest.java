/*
 * Robolectric tests of the tips screen and of the filter and add screens it opens, run against the
 * local feed server. openTips starts the dashboard, feeds a GPS position at 46.5 / 8.0 through the
 * shadow LocationManager, opens the tips and waits for the carpet list's adapter; carpet and
 * titles read that list back as PointOfInterest titles. The tests then check the summer tips with
 * distance, compass and detail intent, the winter filter whose checks end up in the
 * "URLPoisWinterXML" shared preferences, and the add form, which must refuse incomplete input
 * before it uploads a plist that the test reads from TestHost.UPLOADS. Each upload check compares
 * against a snapshot of the upload folder taken beforehand.
 */
package ch.brilenex.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ch.brilenex.android.BrilenexActivity;
import ch.brilenex.android.R;
import ch.brilenex.android.StartApp;
import ch.brilenex.android.TestHost;
import ch.brilenex.android.activity.detail.DetailActivity;
import ch.brilenex.android.activity.detail.POIAddActivity;
import ch.brilenex.android.activity.detail.POIFilterActivity;
import ch.brilenex.android.data.DataManager;
import ch.brilenex.android.data.entities.PointOfInterest;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class POIActivityTest {
	@BeforeClass
	public static void startServer() throws Exception {
		TestHost.startFeedServer();
	}

	/** Opens the tips from the dashboard, after a location fix near the sample tips. */
	static POIActivity openTips() throws Exception {
		BrilenexActivity dashboard = StartApp.startDashboard();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(46.5);
		fix.setLongitude(8.0);
		fix.setTime(System.currentTimeMillis());
		// The position is delivered before the tips are opened, so the screen has it when it
		// computes distances and bearings.
		shadowOf((LocationManager) dashboard.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		dashboard.onTipsClick(new View(dashboard));
		// The intent the dashboard started is turned into a running activity.
		POIActivity tips = Robolectric.buildActivity(POIActivity.class, shadowOf(dashboard).getNextStartedActivity()).setup().get();
		// Only the adapter is awaited; its contents are checked by the caller.
		TestHost.waitFor("the tips", () -> carpet(tips).getAdapter() != null);
		return tips;
	}

	static ListView carpet(Activity tips) {
		return (ListView) tips.findViewById(R.id.carpet_list);
	}

	static List<String> titles(Activity tips) {
		List<String> titles = new ArrayList<String>();
		// The adapter is read again on each pass, and every item is cast to PointOfInterest to
		// take its title.
		for (int i = 0; i < carpet(tips).getAdapter().getCount(); i++)
			titles.add(((PointOfInterest) carpet(tips).getAdapter().getItem(i)).getTitle());
		return titles;
	}

	@Test
	public void tipsShowTheSeasonsTipsWithDistanceAndCompassAndOpenTheDetail() throws Exception {
		POIActivity tips = openTips();
		// The summer season is shown by default, and the sample feed holds these two tips in this
		// order.
		assertEquals(Arrays.asList("Bathing Lake", "Gorge Walk"), titles(tips));
		ListView list = carpet(tips);
		// populateItems lays out the rows so that getChildAt(0) returns a real row view.
		shadowOf(list).populateItems();
		View row = list.getChildAt(0);
		// The pattern accepts 940 to 949 metres, leaving room for rounding in the distance from
		// 46.5 / 8.0.
		assertTrue(((TextView) row.findViewById(R.id.carpet_list_item_subtitle)).getText().toString().matches("Distance: 94\\d m"));
		assertEquals(View.VISIBLE, row.findViewById(R.id.carpet_list_item_info_compass).getVisibility());
		// A NaN bearing would mean no direction was computed for the compass.
		assertFalse(Float.isNaN(((PointOfInterest) list.getAdapter().getItem(0)).getDegreesEastOfNorth()));

		// Index 1 is the second title above, Gorge Walk, which the detail intent must carry.
		shadowOf(list).performItemClick(1);
		Intent detail = shadowOf(tips).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		// The detail screen receives the whole tip as a serializable extra under DETAIL_DATA.
		assertEquals("Gorge Walk", ((PointOfInterest) detail.getSerializableExtra(DetailActivity.DETAIL_DATA)).getTitle());
	}

	@Test
	public void tipFilterStoresTheSeasonAndItsChecksAndTheCarpetKeepsOnlyCheckedCategories() throws Exception {
		POIActivity tips = openTips();
		// The right image button opens the filter for a result, which is delivered back to the
		// tips further down.
		tips.findViewById(R.id.navigationbar_image_button_right).performClick();
		ShadowActivity.IntentForResult request = shadowOf(tips).getNextStartedActivityForResult();
		ActivityController<POIFilterActivity> controller = Robolectric.buildActivity(POIFilterActivity.class, request.intent).setup();
		POIFilterActivity filter = controller.get();
		ListView rows = (ListView) filter.findViewById(R.id.poi_filter_list);
		// Three categories are listed before the season is switched, one of them Nature.
		assertEquals(3, rows.getAdapter().getCount());
		assertNotNull(shadowOf(rows).findItemContainingText("Nature"));

		// Switching to winter replaces the list with the two winter categories.
		filter.findViewById(R.id.poi_filter_button_winter).performClick();
		assertEquals(2, rows.getAdapter().getCount());
		shadowOf(rows).populateItems();
		// Clicking this row unchecks its category; populateItems first creates the row views the
		// search needs.
		shadowOf(rows).findItemContainingText("Family fun").performClick();
		filter.findViewById(R.id.navigationbar_button_right).performClick();
		// The filter is taken through the end of its lifecycle before the selected map and its
		// preferences are read.
		controller.pause().stop().destroy();
		assertEquals(DataManager.MapType.WINTER, DataManager.getInstance().getSelectedMap());
		// Each default is the opposite of the expected value, so an absent key fails the check.
		assertFalse(filter.getSharedPreferences("URLPoisWinterXML", 0).getBoolean("22", true));
		assertTrue(filter.getSharedPreferences("URLPoisWinterXML", 0).getBoolean("21", false));

		// The filter's result code goes back to the tips as the system would deliver it, with no
		// data intent.
		shadowOf(tips).receiveResult(request.intent, shadowOf(filter).getResultCode(), null);
		// Only the tips of the still-checked winter category remain.
		TestHost.waitFor("the winter tips", () -> titles(tips).equals(Arrays.asList("Sledge Run")));
	}

	@Test
	public void addingATipNeedsAllFieldsAndAPhotoAndSendsThePlistToTheServer() throws Exception {
		POIActivity tips = openTips();
		tips.findViewById(R.id.toolbar_button_right).performClick();
		POIAddActivity add = Robolectric.buildActivity(POIAddActivity.class, shadowOf(tips).getNextStartedActivity()).setup().get();
		// The form shows the position from openTips with two decimals.
		assertEquals("46.50 / 8.00", ((TextView) add.findViewById(R.id.poi_add_position_coordinates)).getText().toString());

		((TextView) add.findViewById(R.id.poi_add_email)).setText("anna@example.org");
		((TextView) add.findViewById(R.id.poi_add_location)).setText("Waterfall");
		((TextView) add.findViewById(R.id.poi_add_description)).setText("Behind the mill");
		// Names present before the uploads, so the new file can be told apart afterwards.
		List<String> before = Arrays.asList(TestHost.UPLOADS.list());
		add.findViewById(R.id.poi_add_upload).performClick();
		// With no photo yet, the upload is refused with a Missing input alert.
		assertEquals("Missing input", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		add.findViewById(R.id.poi_add_image).performClick();
		// The image button starts the camera for a result; the test answers with an 8 by 6 bitmap
		// in the "data" extra.
		ShadowActivity.IntentForResult camera = shadowOf(add).getNextStartedActivityForResult();
		Bitmap photo = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
		shadowOf(add).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		assertEquals(photo, ((BitmapDrawable) ((ImageView) add.findViewById(R.id.poi_add_image_content)).getDrawable()).getBitmap());

		((TextView) add.findViewById(R.id.poi_add_description)).setText("");
		// With the photo set but the description emptied, the upload must still be refused.
		add.findViewById(R.id.poi_add_upload).performClick();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// No file was written by the refused attempts.
		assertEquals(before.size(), TestHost.UPLOADS.list().length);

		((TextView) add.findViewById(R.id.poi_add_description)).setText("Behind the mill");
		add.findViewById(R.id.poi_add_upload).performClick();
		// The spinner closes once the server has answered, and so has written the whole file.
		TestHost.waitFor("the upload", () -> TestHost.UPLOADS.list().length > before.size()
				&& !ShadowDialog.getLatestDialog().isShowing());
		// The loop keeps the last file not in the snapshot; after the single successful upload
		// there is just one such file.
		File sent = null;
		for (File f : TestHost.UPLOADS.listFiles())
			sent = before.contains(f.getName()) ? sent : f;
		String plist = new String(Files.readAllBytes(sent.toPath()), "UTF-8");
		// The checks expect the exact plist layout, with a newline and a tab between each key and
		// its value.
		assertTrue(plist.contains("<key>description</key>\n\t<string>Behind the mill</string>"));
		assertTrue(plist.contains("<key>email</key>\n\t<string>anna@example.org</string>"));
		assertTrue(plist.contains("<key>name</key>\n\t<string>Waterfall</string>"));
		// The photo is sent as a nested data element.
		assertTrue(plist.contains("<key>data</key>\n\t\t<data>"));
		assertTrue(plist, plist.contains("<key>lat</key>\n\t<real>46.5</real>\n\t<key>long</key>\n\t<real>8.0</real>"));

		// With the server down the same upload must end in the upload error message; the restart
		// in finally keeps the server up for the other tests.
		TestHost.stopFeedServer();
		try {
			add.findViewById(R.id.poi_add_upload).performClick();
			TestHost.waitFor("the upload error", () -> add.getString(R.string.poi_add_upload_error)
					.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		} finally {
			TestHost.startFeedServer();
		}
	}
}
