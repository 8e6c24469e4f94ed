/*
 * Drives the html package's downloader against a LocalServer: conditional fetches of single files
 * through a CacheManager, the htmlDownloader task that shows a local copy, fetches the page,
 * rewrites its links and reloads the WebView, fetching of the assets a page names, and the cleanup
 * after a broken first download. Each test gets a fresh temporary root and a URLWrapper that maps
 * the server's root URL to the folder named after host inside it, so downloaded pages land at
 * root/host/path.
 */
package com.garrelia.library.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.AsyncTask;
import android.webkit.WebView;

import ch.brilenex.android.TestHost;

import com.garrelia.library.LocalServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HtmlDownloaderTest {
	private LocalServer server;
	private File root;
	private URLWrapper wrapper;
	private String host;

	@Before
	public void setUp() throws Exception {
		server = new LocalServer();
		host = server.url("").substring(7);
		root = Files.createTempDirectory("web").toFile();
		wrapper = new URLWrapper(server.url("/"), root + "/" + host + "/");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()));
	}

	@Test
	public void downloadAnyFileSendsTheValidatorsKeepsTheFileOn304AndRecordsNewOnes() throws Exception {
		String url = server.url("/f.txt");
		File local = new File(root, "f.txt"), plist = new File(root, "cache.plist");
		server.put("/f.txt", "one", 1000000000000L);
		server.etags.put("/f.txt", "\"e1\"");
		CacheManager cm = new CacheManager(plist);

		// The first fetch has no stored validators, so it answers 200 and records the
		// Last-Modified and ETag; writing the plist and reading it into a new CacheManager shows
		// that they survive a restart.
		assertEquals(200, htmlDownloader.downloadAnyFile(url, local.getPath(), cm));
		String lm1 = server.modified.get("/f.txt");
		assertEquals(lm1, cm.getModifiedString(url));
		cm.writeCacheToPlist();
		cm = new CacheManager(plist);
		assertEquals("\"e1\"", cm.getETagString(url));

		// Only the body changes here, not its validators, so the 304 and the unchanged "one" prove
		// that the request was conditional and that the local copy was kept.
		server.files.put("/f.txt", "two".getBytes());
		assertEquals(304, htmlDownloader.downloadAnyFile(url, local.getPath(), cm));
		assertEquals("GET /f.txt " + lm1 + " \"e1\"", server.log.get(1));
		assertEquals("one", read(local));

		server.put("/f.txt", "two", 2000000000000L);
		server.etags.put("/f.txt", "\"e2\"");
		assertEquals(200, htmlDownloader.downloadAnyFile(url, local.getPath(), cm));
		assertEquals("two", read(local));
		assertEquals(server.modified.get("/f.txt"), cm.getModifiedString(url));
		assertEquals("\"e2\"", cm.getETagString(url));
	}

	@Test
	public void taskShowsTheLocalCopyDownloadsRewritesLinksAndReloads() throws Exception {
		String url = server.url("/site/page.html?lang=de");
		// The local file is looked up without the query string, so ?lang=de must not become part
		// of the saved file's path.
		File local = wrapper.getLocalFile(server.url("/site/page.html"));
		Files.write(local.toPath(), "<title>Old</title>".getBytes());
		server.put("/site/page.html", "<title>New</title><img src=\"" + server.url("/site/a.png")
				+ "\"><script src='https://" + host + "/b.js'></script><img src=\"/site/c.png\">", 0);
		server.etags.put("/site/page.html", "p1");
		List<String> titles = new ArrayList<String>();
		WebView webView = new WebView(RuntimeEnvironment.getApplication());
		CacheManager cm = new CacheManager(new File(root, "cache.plist"));

		AsyncTask<Void, Long, String> task = new htmlDownloader(url, webView, wrapper, titles::add, cm, null, "").execute();
		// The old local copy's title is reported right after execute, before any download
		// completes.
		assertEquals(Arrays.asList("Old"), titles);
		TestHost.waitFor("reload", () -> titles.size() == 2);

		assertEquals("New", titles.get(1));
		// Each link is rewritten relative to root/host/site/page.html. The http link and the https
		// link to the same host both climb two folders to root and come back down through the host
		// folder, so the scheme is dropped. The root-relative /site/c.png climbs only one folder,
		// to root/host.
		String page = "<title>New</title><img src=\"../../" + host + "/site/a.png\"><script src='../../" + host
				+ "/b.js'></script><img src=\"../site/c.png\">";
		assertEquals(page, read(local));
		assertEquals(page, task.get());

		new htmlDownloader(url, webView, wrapper, titles::add, cm, null, "").execute().get();
		TestHost.idle();
		// The repeated run sends the stored validators, and the title is reported again as New
		// even though the page is unchanged.
		assertEquals("GET /site/page.html " + server.modified.get("/site/page.html") + " p1", server.log.get(1));
		assertEquals(Arrays.asList("Old", "New", "New"), titles);

		server.put("/site/page.html", "<title>Newest</title>", 3000000000000L);
		server.etags.put("/site/page.html", "p2");
		// The instance method download, given a newer page and ETag, also ends in a reload that
		// shows Newest.
		new htmlDownloader().download(url, webView, wrapper, titles::add, cm);
		TestHost.waitFor("the download's reload", () -> titles.contains("Newest"));
	}

	@Test
	public void downloadWebsiteAssetsFetchesSrcFilesAndThoseAPreloadJsonLists() throws Exception {
		server.put("/site/img/a.png", "A", 0);
		server.put("/site/preload2.json", "[\"img/b.png\", \"../top.css\"]", 0);
		server.put("/site/img/b.png", "B", 0);
		server.put("/top.css", "T", 0);
		String data = "<img src=\"img/a.png\"><script src='preload2.json'></script>";

		// preload2.json is fetched like any src file, and each path it lists is resolved against
		// the page, so ../top.css leaves the site folder and lands directly in the host folder.
		assertTrue(htmlDownloader.downloadWebsiteAssets(data, server.url("/site/page.html"), wrapper, null, false, null,
				(AsyncTask) new htmlDownloader()));
		File site = new File(root, host);
		assertEquals("A", read(new File(site, "site/img/a.png")));
		assertEquals("B", read(new File(site, "site/img/b.png")));
		assertEquals("T", read(new File(site, "top.css")));
	}

	@Test
	public void rewritingLinksKeepsTheLineBreaks() throws Exception {
		File local = new File(root, "p.html");
		// If line breaks were lost, the // comment in the script would swallow show(); on the next
		// line.
		Files.write(local.toPath(), "<script>// note\nshow();</script>\n<img src=\"/a.png\">".getBytes());
		htmlDownloader.readHtmlAndChangeAbsolutLinks(server.url("/site/p.html"), local.getPath());
		assertEquals("<script>// note\nshow();</script>\n<img src=\"../a.png\">", read(local));
	}

	@Test
	public void aFirstDownloadCutOffMidwayLeavesNoPageAndClosesTheDialog() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		server.put("/cut.html", "<title>Cut</title>", 0);
		// The server cuts this body off partway, so the first download fails with no earlier copy
		// to fall back on.
		server.cut.put("/cut.html", 5);
		new htmlDownloader(server.url("/cut.html"), new WebView(activity), wrapper, null, null, activity, "").execute().get();
		TestHost.idle();
		// No partial page may be left behind, and the dialog shown for the activity must be
		// dismissed.
		assertFalse(wrapper.getLocalFile(server.url("/cut.html")).exists());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
