// Stand-in for the tourism data server: serves the feed files of DATA_DIR and keeps every POSTed tip in UPLOAD_DIR.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Usage: java FeedServer.java PORT DATA_DIR [UPLOAD_DIR]
 *
 * GET and HEAD answer with the file at the URL path below DATA_DIR, with Content-Length,
 * Content-Type and Last-Modified (RFC 1123, from the file's mtime), which AsyncFileCache and
 * FileCache compare with their cached copy. They send no If-Modified-Since, so there is no 304.
 * Every POST body is stored as a new file in UPLOAD_DIR ("uploads" by default) and answered 200.
 */
public class FeedServer {
	private static final Map<String, String> TYPES = Map.of(
			"json", "application/json",
			"xml", "text/xml",
			"kml", "application/vnd.google-earth.kml+xml",
			"png", "image/png",
			"html", "text/html; charset=utf-8");

	private static final AtomicInteger uploadCount = new AtomicInteger();

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		Path dataDir = Paths.get(args[1]).toAbsolutePath().normalize();
		Path uploadDir = Paths.get(args.length > 2 ? args[2] : "uploads").toAbsolutePath();
		Files.createDirectories(uploadDir);

		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange, dataDir, uploadDir);
			} finally {
				exchange.close();
			}
		});
		server.setExecutor(Executors.newFixedThreadPool(4));
		server.start();
		System.out.println("FeedServer listening on http://localhost:" + port + "/ serving " + dataDir + ", uploads to " + uploadDir);
	}

	private static void handle(HttpExchange exchange, Path dataDir, Path uploadDir) throws IOException {
		String method = exchange.getRequestMethod();

		if (method.equals("POST")) {
			Path file = uploadDir.resolve("upload-" + System.currentTimeMillis() + "-" + uploadCount.incrementAndGet() + ".xml");
			try (InputStream in = exchange.getRequestBody()) {
				Files.copy(in, file);
			}
			System.out.println("POST " + exchange.getRequestURI() + " -> " + file);
			exchange.sendResponseHeaders(200, -1);
			return;
		}

		boolean head = method.equals("HEAD");
		if (!head && !method.equals("GET")) {
			exchange.sendResponseHeaders(405, -1);
			return;
		}

		// Paths that climb above DATA_DIR, and folders, count as missing.
		Path file = dataDir.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
		if (!file.startsWith(dataDir) || !Files.isRegularFile(file)) {
			exchange.sendResponseHeaders(404, -1);
			return;
		}

		String name = file.getFileName().toString();
		String type = TYPES.getOrDefault(name.substring(name.lastIndexOf('.') + 1), "application/octet-stream");
		long size = Files.size(file);
		String lastModified = DateTimeFormatter.RFC_1123_DATE_TIME
				.format(Files.getLastModifiedTime(file).toInstant().atOffset(ZoneOffset.UTC));

		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.getResponseHeaders().set("Last-Modified", lastModified);
		if (head || size == 0) {
			// With -1 the server sends no body, so the length is set by hand.
			exchange.getResponseHeaders().set("Content-Length", Long.toString(size));
			exchange.sendResponseHeaders(200, -1);
		} else {
			exchange.sendResponseHeaders(200, size);
			try (OutputStream out = exchange.getResponseBody()) {
				Files.copy(file, out);
			}
		}
	}
}
