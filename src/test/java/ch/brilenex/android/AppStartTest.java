/*
 * Robolectric test that starts the app through StartApp.startDashboard, with the local feed server
 * running. It checks the dashboard's buttons and the event feed URL taken from the loaded data
 * settings.
 */
package ch.brilenex.android;

import static org.junit.Assert.assertEquals;

import ch.brilenex.android.data.DataManager;
import ch.brilenex.android.data.DataManager.DataSettings.URLXML;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	@BeforeClass
	public static void startServer() throws Exception {
		TestHost.startFeedServer();
	}

	@Test
	public void dashboardShowsItsButtonsOnceTheSplashLoadedTheDataSettings() throws Exception {
		BrilenexActivity dashboard = StartApp.startDashboard();

		// 13 is the number of texts that StartApp.buttonTexts finds in the dashboard's view tree.
		assertEquals(13, StartApp.buttonTexts(dashboard.getWindow().getDecorView()).size());
		assertEquals("http://localhost:8080/events.json",
				DataManager.getInstance().getDataSettings().getURLForXML(URLXML.URLEventXML));
	}
}
