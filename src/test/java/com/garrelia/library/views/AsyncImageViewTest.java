/*
 * Exercises AsyncImageView and PListAdapter under Robolectric against a LocalServer: loading,
 * reloading and caching images, shrinking a thumbnail once per URL and tag, sharing one download
 * between views, ignoring a late image for a URL the view no longer shows, and releasing
 * connection listeners and cached files. The png helper serves real PNG bytes, so the width of the
 * bitmap shown tells which version of an image arrived. Each test waits through TestHost for its
 * asynchronous result.
 */
package com.garrelia.library.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.brilenex.android.R;
import ch.brilenex.android.TestHost;

import com.garrelia.library.LocalServer;
import com.garrelia.library.data.transfer.AsyncFileCache;
import com.garrelia.library.data.transfer.AsyncFileCacheHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class AsyncImageViewTest {
	private LocalServer server;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		TestHost.connect();
		server = new LocalServer();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Serves a PNG of the given size at path. */
	private String png(String path, int size, long modified) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "png", out);
		// The put call sets the modification time, and the entry's body is then replaced with the
		// encoded PNG.
		server.put(path, "", modified);
		server.files.put(path, out.toByteArray());
		return server.url(path);
	}

	private AsyncImageView view() {
		AsyncImageView v = new AsyncImageView(activity);
		v.setLayoutParams(new FrameLayout.LayoutParams(100, 100));
		return v;
	}

	private static int shownWidth(AsyncImageView v) {
		// Gives -1 unless the image child is showing a drawable, so a progress or error child
		// never passes for a loaded image; otherwise it gives the bitmap's pixel width, 8 or 6 for
		// the versions served below.
		return v.getDisplayedChild() != AsyncImageView.VIEW_IMAGE || v.getDrawable() == null ? -1
				: ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth();
	}

	@Test
	public void setImageFromURLShowsTheImageAndReloadImageFetchesItAgain() throws Exception {
		String url = png("/i.png", 8, 1000000000000L);
		AsyncImageView v = view();
		v.setImageFromURL(url);
		// The progress child is shown until the download finishes.
		assertEquals(AsyncImageView.VIEW_PROGRESS, v.getDisplayedChild());
		TestHost.waitFor("image", () -> shownWidth(v) == 8);

		png("/i.png", 6, 1000000001000L);
		v.setImageFromURL(url);
		// Asking again for the same URL after the server's copy changed still shows the 8-pixel
		// image, so setImageFromURL uses the cached file; only reloadImage picks up the 6-pixel
		// version.
		TestHost.idle();
		assertEquals(8, shownWidth(v));
		v.reloadImage();
		TestHost.waitFor("reload", () -> shownWidth(v) == 6);
		// The background colour set on the view must come back as a plain ColorDrawable.
		v.setBackgroundColor(Color.YELLOW);
		assertEquals(Color.YELLOW, ((ColorDrawable) v.getBackground()).getColor());
	}

	@Test
	public void setThumbnailFromURLShrinksTheImageOnceAndLaterViewsTakeItFromTheCache() throws Exception {
		String url = png("/t.png", 8, 1000000000000L);
		AsyncImageView first = view(), second = view();
		first.setThumbnailFromURL(url, "thumb", 2);
		TestHost.waitFor("thumbnail", () -> first.getImageWidth() == 2);
		second.setThumbnailFromURL(url, "thumb", 2);
		TestHost.waitFor("second thumbnail", () -> second.getImageWidth() == 2);
		// The thumbnail shrunk for this URL and tag "thumb" is cached, so the second view causes
		// no second GET.
		assertEquals(1, server.count("GET /t.png"));
	}

	@Test
	public void pListAdapterBindsStringValuesToTextViewsAndAsyncImageViews() throws Exception {
		String url = png("/p.png", 8, 1000000000000L);
		List<Object> rows = new ArrayList<Object>();
		rows.add(Map.of("v", "Hotel Alpina"));
		rows.add(Map.of("v", url));
		// Column v of each row is bound to the view with id expandable_list_category. A TextView
		// inflated from the layout shows the string as text, while an AsyncImageView passed in as
		// the convert view is reused and loads the string as an image URL.
		PListAdapter adapter = new PListAdapter(activity, rows, R.layout.expandable_list_category,
				new String[] { "v" }, new int[] { R.id.expandable_list_category });
		FrameLayout parent = new FrameLayout(activity);

		assertEquals("Hotel Alpina", ((TextView) adapter.getView(0, null, parent)).getText().toString());
		AsyncImageView image = view();
		image.setId(R.id.expandable_list_category);
		assertEquals(image, adapter.getView(1, image, parent));
		TestHost.waitFor("bound image", () -> shownWidth(image) == 8);
	}

	@Test
	public void aZeroWidthFromAWeightedLayoutNeitherBreaksTheLayoutNorHangsTheDecode() throws Exception {
		String url = png("/w.png", 8, 1000000000000L);
		AsyncImageView v = new AsyncImageView(activity);
		// A weight of 1 with width 0, laid out to zero width, gives the view no width to scale to;
		// the image must still decode at its full 8 pixels.
		v.setLayoutParams(new LinearLayout.LayoutParams(0, 100, 1));
		v.layout(0, 0, 0, 100);
		v.setImageFromURL(url);
		TestHost.waitFor("image", () -> shownWidth(v) == 8);
	}

	@Test
	public void aLateImageOfTheOldURLLeavesTheNewOneShown() throws Exception {
		String old = png("/o.png", 8, 1000000000000L), now = png("/n.png", 6, 1000000000000L);
		AsyncImageView v = view(), w = view();
		// While gate is closed the server holds its response; an inFlight count of 1 after two
		// requests means both views share one download.
		CountDownLatch gate = server.gate = new CountDownLatch(1);
		v.setImageFromURL(old);
		w.setImageFromURL(old);
		TestHost.waitFor("held download", () -> server.inFlight.get() == 1);
		// Clearing gate lets the new URL's request through while the old one stays held.
		server.gate = null;
		v.setImageFromURL(now);
		TestHost.waitFor("new image", () -> shownWidth(v) == 6);
		// w joined v's held download, so v's late callback has run once w shows the image.
		gate.countDown();
		TestHost.waitFor("old image in the other view", () -> shownWidth(w) == 8);
		// v's late callback for the old URL must not replace the newer 6-pixel image.
		assertEquals(6, shownWidth(v));
	}

	@Test
	public void twoViewsAskingForOneThumbnailAtOnceBothShowIt() throws Exception {
		String url = png("/d.png", 8, 1000000000000L);
		AsyncImageView first = view(), second = view();
		first.setThumbnailFromURL(url, "thumb", 2);
		second.setThumbnailFromURL(url, "thumb", 2);
		TestHost.waitFor("thumbnails", () -> first.getImageWidth() == 2 && second.getImageWidth() == 2);
		// Two requests started together for the same URL and tag share one GET.
		assertEquals(1, server.count("GET /d.png"));
	}

	@Test
	public void aThumbnailAskedAgainAfterAFailedDownloadOrShrinkIsShrunk() throws Exception {
		String url = server.url("/g.png");
		boolean[] failed = { false };
		// The 404 reaches the view's handler before this one.
		view().setThumbnailFromURL(url, "thumb", 2);
		AsyncFileCache.getInstance().loadFileWithTag(url, "thumb", new AsyncFileCacheHandler() {
			public void fileLoaded(String u, File f) {
			}

			public void error(String u) {
				failed[0] = true;
			}
		});
		TestHost.waitFor("failed download", () -> failed[0]);

		// After the 404, a body that cannot be decoded still ends on the image child rather than
		// staying on progress. The later valid PNG with a newer time must then be shrunk, so
		// neither failure is kept as the thumbnail.
		server.put("/g.png", "not an image", 1000000000000L);
		AsyncImageView second = view(), third = view();
		second.setThumbnailFromURL(url, "thumb", 2);
		TestHost.waitFor("unshrinkable file", () -> second.getDisplayedChild() == AsyncImageView.VIEW_IMAGE);
		png("/g.png", 8, 4000000000000L);
		third.setThumbnailFromURL(url, "thumb", 2);
		TestHost.waitFor("thumbnail", () -> third.getImageWidth() == 2);
	}

	@Test
	public void setImageURLAgainLeavesOnlyTheNewConnectionListener() throws Exception {
		AsyncImageView v = view();
		v.setImageURL(server.url("/a.png"));
		v.setImageURL(server.url("/b.png"));
		// Robolectric keeps the registered PhoneStateListeners behind a private method of
		// ShadowTelephonyManager. It is reached by reflection to count the listeners for data
		// connection state; a count of one means the first URL's listener was removed.
		Method listeners = ShadowTelephonyManager.class.getDeclaredMethod("getListenersForFlags", int.class);
		listeners.setAccessible(true);
		int registered = 0;
		for (Object l : (Iterable<?>) listeners.invoke(shadowOf((TelephonyManager) activity.getSystemService(
				Context.TELEPHONY_SERVICE)), PhoneStateListener.LISTEN_DATA_CONNECTION_STATE))
			registered++;
		assertEquals(1, registered);
	}

	/** Counts descriptors on cache files open for reading (fdinfo flags ending in octal 0 or 4). */
	@Test
	public void shownImagesLeaveNoCachedFileOpen() throws Exception {
		String url = png("/s.png", 8, 1000000000000L);
		AsyncImageView a = view(), b = view(), c = view();
		a.setImageFromURL(url);
		b.setThumbnailFromURL(url, "thumb", 2);
		c.setImageURL(url);
		TestHost.waitFor("images", () -> shownWidth(a) == 8 && b.getImageWidth() == 2 && shownWidth(c) == 8);
		String cache = RuntimeEnvironment.getApplication().getCacheDir().getCanonicalPath();
		int open = 0;
		// Each entry under /proc/self/fd is a link to what that descriptor has open. Entries that
		// close or cannot be read between listing and reading are skipped by the empty catch.
		for (File fd : new File("/proc/self/fd").listFiles())
			try {
				if (Files.readSymbolicLink(fd.toPath()).toString().startsWith(cache)
						&& Files.readString(new File("/proc/self/fdinfo/" + fd.getName()).toPath()).matches("(?s).*flags:\\s*\\d*[04]\\n.*"))
					open++;
			} catch (Exception e) {
			}
		assertEquals(0, open);
	}
}
