/*
 * Tests FileCache and AsyncFileCache against a fresh LocalServer in every test. The synchronous
 * calls return files or throw. The asynchronous loadFile answers through handler, which appends
 * one line per callback to events. Tests wait for events to reach a size, then check its contents,
 * the server's request log and what the cache holds. Freshness rests on the Last-Modified string:
 * put with a later time creates a newer version, while changing only files keeps the old date.
 */
package com.garrelia.library.data.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ch.brilenex.android.TestHost;

import com.garrelia.library.LocalServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileCacheTest {
	private LocalServer server;
	/**
	 * All handlers of a test share this list, and it is thread-safe because callbacks write it
	 * while waitFor reads it.
	 */
	private final List<String> events = new CopyOnWriteArrayList<String>();

	@Before
	public void setUp() throws Exception {
		// connect runs before the cache is used, so the cache's connection state is set.
		TestHost.connect();
		server = new LocalServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()));
	}

	/** Records each callback as "kind content-or-url". */
	private AsyncFileCacheHandler handler() {
		return new AsyncFileCacheHandler() {
			@Override
			public void fileLoaded(String url, File file) {
				add("loaded", file);
			}

			@Override
			public void fileLoadedFromCache(String url, File file) {
				add("cached", file);
			}

			@Override
			public void error(String url) {
				events.add("error " + url);
			}

			private void add(String kind, File file) {
				try {
					// The content is read when the callback runs, so events records what each
					// callback was given.
					events.add(kind + " " + read(file));
				} catch (Exception e) {
					// A failed read surfaces as a test failure.
					throw new AssertionError(e);
				}
			}
		};
	}

	@Test
	public void fileCacheServesTheCachedFileUntilTheServerHasANewerOne() throws Exception {
		String url = server.url("/sync.txt");
		server.put("/sync.txt", "one", 1000000000000L);
		assertEquals("one", read(FileCache.getFileFromURL(url)));
		server.files.put("/sync.txt", "two".getBytes());
		// The body changed but its Last-Modified did not, so the cached copy is still served.
		assertEquals("one", read(FileCache.getFileFromURL(url)));
		// This date is one second later than before, so the server now has a newer version.
		server.put("/sync.txt", "two", 1000000001000L);
		assertTrue(FileCache.newerVersionAvailable(url));
		assertEquals("two", read(FileCache.getFileFromURL(url)));
		try {
			// The server answers 404 for an unknown path, which must surface as
			// FileNotFoundException.
			FileCache.getFileFromURL(server.url("/missing.txt"));
			fail();
		} catch (FileNotFoundException expected) {
		}
	}

	@Test
	public void asyncFileCacheServesTheCachedFileUntilTheServerHasANewerOneAndReportsErrors() throws Exception {
		AsyncFileCache cache = AsyncFileCache.getInstance();
		TestHost.idle();
		// Idling lets the cache register the connection before any load starts.
		assertTrue(cache.mDataConnectionEstablished);
		String url = server.url("/a.txt");
		server.put("/a.txt", "one", 1000000000000L);

		cache.loadFile(url, handler());
		TestHost.waitFor("download", () -> events.size() == 1);
		server.files.put("/a.txt", "two".getBytes());
		cache.loadFile(url, handler());
		// This load is served from the cache without a GET, as the count of two GETs below
		// confirms.
		TestHost.waitFor("cache hit", () -> events.size() == 2);
		server.put("/a.txt", "two", 1000000001000L);
		cache.loadFile(url, handler());
		TestHost.waitFor("update", () -> events.size() == 3);
		cache.loadFile(server.url("/missing.txt"), handler());
		TestHost.waitFor("error", () -> events.size() == 4);

		assertEquals(List.of("loaded one", "cached one", "loaded two", "error " + server.url("/missing.txt")), events);
		// Only the first download and the update fetched the body.
		assertEquals(2, server.count("GET /a.txt"));
		assertEquals(read(cache.getCachedFile(url)), "two");
	}

	@Test
	public void asyncFileCacheCoalescesOneKeyAndRunsAtMostThreeDownloads() throws Exception {
		AsyncFileCache cache = AsyncFileCache.getInstance();
		TestHost.idle();
		// A closed gate holds every GET, so downloads pile up in flight.
		server.gate = new CountDownLatch(1);
		for (int i = 0; i < 5; i++) {
			server.put("/f" + i, "f" + i, 0);
			cache.loadFile(server.url("/f" + i), handler());
		}
		// A second request for f0 while the first is still pending makes six handlers over five
		// files.
		cache.loadFile(server.url("/f0"), handler());
		TestHost.waitFor("three downloads", () -> server.inFlight.get() >= 3);
		// Gives a fourth download time to start, if the limit allowed one.
		Thread.sleep(200);
		server.gate.countDown();
		TestHost.waitFor("all", () -> events.size() == 6);

		assertEquals(3, server.maxInFlight.get());
		// One GET for f0 served both of its handlers, and each reported it as loaded.
		assertEquals(1, server.count("GET /f0"));
		assertEquals(2, events.stream().filter("loaded f0"::equals).count());
	}

	@Test
	public void aRefreshCutOffMidwayKeepsTheCachedCopyAndIsReportedAsAnError() throws Exception {
		AsyncFileCache cache = AsyncFileCache.getInstance();
		TestHost.idle();
		String url = server.url("/cut.txt");
		server.put("/cut.txt", "one", 1000000000000L);
		assertEquals("one", read(FileCache.getFileFromURL(url)));
		cache.loadFile(url, handler());
		TestHost.waitFor("download", () -> events.size() == 1);

		server.put("/cut.txt", "second", 1000000001000L);
		// A newer version now exists, but its transfer breaks off after 2 bytes.
		server.cut.put("/cut.txt", 2);
		// The synchronous call still returns the earlier content.
		assertEquals("one", read(FileCache.getFileFromURL(url)));
		cache.loadFile(url, handler());
		TestHost.waitFor("refresh", () -> events.size() == 2);
		assertEquals(List.of("loaded one", "error " + url), events);
		// The broken refresh left the cached copy as it was.
		assertEquals("one", read(cache.getCachedFile(url)));
	}

	@Test
	public void downloadsAndFreshnessChecksCloseTheirFilesAndConnections() throws Exception {
		AsyncFileCache cache = AsyncFileCache.getInstance();
		TestHost.idle();
		for (int i = 0; i < 20; i++)
			server.put("/l" + i, "l" + i, 0);
		int open = 0;
		for (int i = 0; i < 20; i++) {
			FileCache.getFileFromURL(server.url("/l" + i));
			FileCache.newerVersionAvailable(server.url("/l" + i));
			// Each round runs a download, a freshness check and an asynchronous load for a new
			// path.
			cache.loadFile(server.url("/l" + i), handler());
			int n = i;
			// n is a final copy of i for the lambda.
			TestHost.waitFor("download", () -> events.size() == n + 1);
			// /proc/self/fd lists the process's open descriptors on Linux. The baseline is taken
			// after the first round, so only growth over the following 19 rounds is measured.
			if (i == 0)
				open = new File("/proc/self/fd").list().length;
		}
		// each leak leaves at least one descriptor open per round
		assertTrue(new File("/proc/self/fd").list().length - open < 10);
	}
}
