/*
 * Gives the tests control over their surroundings: a feed server run as a child JVM process, a
 * fresh app state per test and a way to let background work finish. startFeedServer and
 * stopFeedServer start and kill that process, and a socket probe on PORT tells whether anything
 * answers. connect clears static singletons by reflection so that a Robolectric run does not see
 * an earlier application's objects, then broadcasts connectivity. idle and waitFor drain the main
 * looper, where the app's background results get posted. store writes straight into DataManager's
 * private map, so a test can skip a download.
 */
package ch.brilenex.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import ch.brilenex.android.data.DataManager;

import com.garrelia.library.data.transfer.AsyncFileCache;
import com.garrelia.library.data.transfer.FileCache;

import java.io.File;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part in the tests: the feed server stand-in, the connectivity broadcast that Android
 * sends at start, and running the main looper while background downloads finish.
 */
public final class TestHost {
	/**
	 * The server is launched with this port, and the app URLs the tests expect (such as
	 * localhost:8080) point at it, so the two must agree.
	 */
	public static final int PORT = 8080;
	public static final File UPLOADS = new File("target/uploads");

	private TestHost() {
	}

	/** Starts stubs/server/FeedServer.java on PORT unless a server already answers there. */
	public static synchronized void startFeedServer() throws Exception {
		// Any listener on the port counts, even one not started here, and then no process is
		// launched.
		if (isServing())
			return;
		Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/server/FeedServer.java", String.valueOf(PORT), "stubs/server/data", UPLOADS.getPath())
				.redirectErrorStream(true).redirectOutput(new File("target/feedserver.log")).start();
		// Destroys the child when the test JVM exits. A server that was already answering before
		// this call is never touched.
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		// Polls every 100 ms for up to 30 seconds until the port accepts a connection.
		long end = System.currentTimeMillis() + 30000;
		while (!isServing()) {
			if (System.currentTimeMillis() > end)
				throw new IllegalStateException("feed server did not start");
			Thread.sleep(100);
		}
	}

	/**
	 * Stops the server that startFeedServer started (in any sandbox of this JVM), so that the app
	 * finds no data.
	 */
	public static synchronized void stopFeedServer() {
		// Only children of this JVM whose command line mentions FeedServer are killed, so a server
		// started by another process keeps running. join waits for each exit, so the port is no
		// longer served when the test goes on.
		ProcessHandle.current().children()
				.filter(p -> p.info().commandLine().orElse("").contains("FeedServer"))
				.forEach(p -> {
					p.destroy();
					p.onExit().join();
				});
	}

	private static boolean isServing() {
		// A completed TCP connect is the only readiness check. Try-with-resources closes the
		// socket at once.
		try (Socket s = new Socket("localhost", PORT)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Starts the app afresh, as a new process would: drops the singletons that hold an earlier
	 * test's application, then sends the sticky broadcast that tells the app's listeners, now and
	 * later, that a network is there.
	 */
	public static void connect() throws Exception {
		// Nulls the static fields that hold earlier instances. If a field is renamed,
		// getDeclaredField throws NoSuchFieldException and connect fails before anything is sent.
		clear(DataManager.class, "instance");
		clear(DataManager.DataSettings.class, "instance");
		clear(DataManager.DataSettings.class, "mCurrentSettings");
		clear(AsyncFileCache.class, "INSTANCE");
		clear(FileCache.class, "INSTANCE");
		// The broadcast is sticky, so receivers registered after this point are still handed it.
		// idle then delivers it to the receivers already registered.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
	}

	private static void clear(Class<?> type, String field) throws Exception {
		Field f = type.getDeclaredField(field);
		f.setAccessible(true);
		// A null target works only because these fields are static.
		f.set(null, null);
	}

	/** Puts a feed's JSON into the DataManager's store, as if it had been loaded. */
	@SuppressWarnings("unchecked")
	public static void store(String storageKey, JSONObject json) throws Exception {
		// The map is taken from whatever DataManager.getInstance returns, so calling this after
		// connect writes into the current instance.
		Field storage = DataManager.class.getDeclaredField("mDataStorage");
		storage.setAccessible(true);
		((Map<String, JSONObject>) storage.get(DataManager.getInstance())).put(storageKey, json);
	}

	public static void idle() {
		// Runs every task already queued on the paused main looper, including results that
		// background threads have posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, failing after 20 seconds. */
	public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// Each round drains the looper first and then checks, so a condition met by queued work is
		// seen at once. Between rounds the thread sleeps 20 ms so background threads can post
		// more.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}
}
