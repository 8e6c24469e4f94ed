/*
 * The HTTP server binds port 0, so the system picks a free port, and url builds addresses from the
 * port actually bound. Tests fill files, modified, etags and cut before making requests, and read
 * log, count and the in-flight counters afterwards. Each request goes through handle, which logs
 * it, may wait on gate, then answers with 404, 304 or 200. The maps are concurrent because
 * handlers run on pool threads while the test reads and writes them.
 */
package com.garrelia.library;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The library tests' in-process HTTP server on a free localhost port: serves files with their
 * validators (304 to a matching one), logs each request, holds GETs while gate is closed.
 */
public class LocalServer {
	public final Map<String, byte[]> files = new ConcurrentHashMap<>();
	/**
	 * Holds the Last-Modified string for each path, which put stores in RFC 1123 form.
	 */
	public final Map<String, String> modified = new ConcurrentHashMap<>();
	/**
	 * Holds an optional ETag for each path; only entries a test adds are sent.
	 */
	public final Map<String, String> etags = new ConcurrentHashMap<>();
	/** Bytes after which a 200 body is cut off: the connection then drops mid-transfer. */
	public final Map<String, Integer> cut = new ConcurrentHashMap<>();
	/** "METHOD /path If-Modified-Since If-None-Match" of each request. */
	public final List<String> log = new CopyOnWriteArrayList<>();
	/**
	 * inFlight counts the GETs currently held at the gate, and maxInFlight keeps the highest such
	 * count seen.
	 */
	public final AtomicInteger inFlight = new AtomicInteger(), maxInFlight = new AtomicInteger();
	/**
	 * Null lets requests through at once, while a closed latch holds every GET until countDown.
	 */
	public volatile CountDownLatch gate;
	private final HttpServer mServer;

	public LocalServer() throws Exception {
		mServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// With a pool thread per request, a GET held at the gate does not keep later requests from
		// arriving; the default executor would handle them one at a time on the dispatcher thread.
		mServer.setExecutor(Executors.newCachedThreadPool());
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	public String url(String path) {
		return "http://localhost:" + mServer.getAddress().getPort() + path;
	}

	public void put(String path, String body, long modifiedMillis) {
		// The body bytes use the platform default charset.
		files.put(path, body.getBytes());
		modified.put(path, DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(modifiedMillis).atOffset(ZoneOffset.UTC)));
	}

	public long count(String prefix) {
		// Matching is by prefix, so "GET /a.txt" counts that path's GETs whatever validators they
		// carried.
		return log.stream().filter(l -> l.startsWith(prefix)).count();
	}

	public void stop() {
		mServer.stop(0);
	}

	private void handle(HttpExchange x) throws java.io.IOException {
		String path = x.getRequestURI().getPath(), method = x.getRequestMethod();
		String since = x.getRequestHeaders().getFirst("If-Modified-Since"), match = x.getRequestHeaders().getFirst("If-None-Match");
		log.add(method + " " + path + " " + since + " " + match);
		// The gate is read once, so a request uses the same latch even if a test swaps gate
		// meanwhile.
		CountDownLatch g = gate;
		if (g != null && method.equals("GET")) {
			// Raises the peak to the new in-flight count when that count is higher.
			maxInFlight.accumulateAndGet(inFlight.incrementAndGet(), Math::max);
			// An interrupt ends the wait, and the request is answered anyway.
			try {
				g.await();
			} catch (InterruptedException e) {
			}
			inFlight.decrementAndGet();
		}
		byte[] body = files.get(path);
		if (modified.containsKey(path))
			x.getResponseHeaders().add("Last-Modified", modified.get(path));
		if (etags.containsKey(path))
			x.getResponseHeaders().add("ETag", etags.get(path));
		// Validators are compared as exact strings. A client that echoes the Last-Modified put
		// made from 1000000000000L gets 304, while any other date gets 200 with the body.
		int status = body == null ? 404 : (since != null && since.equals(modified.get(path))) || (match != null && match.equals(etags.get(path))) ? 304 : 200;
		// Answers with 304 or 404, and answers to HEAD, carry no body.
		boolean empty = status != 200 || method.equals("HEAD");
		if (!empty && cut.containsKey(path)) {
			// Length 0 sends the body chunked, so dropping the exchange after the first cut bytes
			// leaves the transfer unfinished for the client.
			x.sendResponseHeaders(status, 0);
			x.getResponseBody().write(body, 0, cut.get(path));
			x.getResponseBody().flush();
			// Throwing ends the exchange without a proper close of the chunked body.
			throw new java.io.IOException("cut");
		}
		// A length of -1 tells the server there is no body at all.
		x.sendResponseHeaders(status, empty ? -1 : body.length);
		try (OutputStream os = x.getResponseBody()) {
			if (!empty)
				os.write(body);
		}
	}
}
