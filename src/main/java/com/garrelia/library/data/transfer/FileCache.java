/*
 * Blocking counterpart of AsyncFileCache. get downloads a URL into the app cache directory on the
 * calling thread when it is missing or the server reports a newer Last-Modified, then returns the
 * cached file. Files are keyed by the last path segment of the URL and indexed from that same
 * directory at construction. The singleton holds all state, and shutDown drops it so the next
 * getInstance rebuilds the index from disk.
 */
package com.garrelia.library.data.transfer;

import android.util.Log;

import com.garrelia.library.GarreliaApp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class FileCache {
	private static final String TAG = "FileCache";
	public static final int READ_TIMEOUT = 500;
	private static final boolean D = false;
	
	private File mCacheFolder;
	/**
	 * Keyed by file name, so two URLs ending in the same segment share one entry and overwrite
	 * each other's file.
	 */
	Map<String, File> mStorageCache;

	private FileCache() {
		mCacheFolder = GarreliaApp.getContext().getCacheDir();
		if (!mCacheFolder.exists()) {
			if(!mCacheFolder.mkdir()) {
				if(D) Log.e(TAG, "Error making FileCacheFolder");
			}
		}
		mStorageCache = Collections.synchronizedMap(new HashMap<String, File>());
		File[] files = mCacheFolder.listFiles();
		for (File f : files) {
			mStorageCache.put(f.getName(), f);
		}
	}

	public static synchronized FileCache getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new FileCache();
		}
		return INSTANCE;
	}

	/**
	 * Example: a URL ending in /img/logo.png gets the key logo.png.
	 */
	private String generateStorageKey(String url) {
		return url.substring(url.lastIndexOf("/") + 1);
	}

	private static FileCache INSTANCE = null;

	public void shutDown() {
		INSTANCE = null;
	}

	/**
	 * Synchronized, so concurrent calls, network requests included, run one at a time. Throws
	 * FileNotFoundException when the download fails for an uncached URL; a failed refresh of a
	 * cached URL still returns the old file.
	 */
	public synchronized File get(String url) throws FileNotFoundException {
		String storageKey = generateStorageKey(url);
		if (!mStorageCache.containsKey(storageKey)) {
			downloadFile(url);
		} else {
			long localModificationTime = mStorageCache.get(storageKey).lastModified();
			// Failure here yields 0, which never exceeds a local timestamp, so an unreachable
			// server keeps the cached copy; a file stamped 0 and a failed check give 0 < 0, false,
			// so no download happens.
			long remoteModificationTime = checkRemoteModificationTime(url);
			if (localModificationTime < remoteModificationTime) {
				downloadFile(url);
			}
		}
		File ret = mStorageCache.get(storageKey);
		if (ret == null) {
			throw new FileNotFoundException();
		}
		return (ret);
	}

	public static File getFileFromURL(String url) throws FileNotFoundException {
		return getInstance().get(url);
	}

	public static boolean newerVersionAvailable(String url) {
		boolean newerVersionAvailable = false;
		String storageKey = getInstance().generateStorageKey(url);
		if (!getInstance().mStorageCache.containsKey(storageKey)) {
			newerVersionAvailable = true;
		} else {
			long localModificationTime = getInstance().mStorageCache.get(storageKey).lastModified();
			long remoteModificationTime = checkRemoteModificationTime(url);
			if (localModificationTime < remoteModificationTime) {
				newerVersionAvailable = true;
			}
		}
		return newerVersionAvailable;
	}

	/**
	 * Unlike AsyncFileCache, this uses a default GET with only a read timeout and returns 0 rather
	 * than -1 on error or a missing date.
	 */
	private static long checkRemoteModificationTime(String url) {
		long modificationTime = 0;
		try {
			URL imageURL = new URL(url);
			HttpURLConnection connection;
			connection = (HttpURLConnection) imageURL.openConnection();
			connection.setReadTimeout(READ_TIMEOUT);
			connection.connect();
			String lastModified = connection.getHeaderField("Last-Modified");
			connection.disconnect();
			if (lastModified != null) {
				if(D) Log.d(TAG, "LAST_MODIFIED: " + lastModified);
				DateFormat formatter = new SimpleDateFormat("E, d MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
				modificationTime = formatter.parse(lastModified).getTime();
			}
		} catch (IOException | ParseException e) {
			if(D) Log.e(TAG, "URL not reachable: " + url, e);
		}
		return modificationTime;
	}

	/**
	 * Returns silently on failure and leaves the map unchanged, so get detects the absence.
	 * getInputStream throws for 4xx and 5xx responses, which lands in the IOException branch.
	 */
	private void downloadFile(String url) {
		InputStream is = null;
		String storageKey = generateStorageKey(url);
		long modTime = 0;
		try {
			URL imageURL = new URL(url);
			HttpURLConnection connection;
			connection = (HttpURLConnection) imageURL.openConnection();
			connection.setReadTimeout(READ_TIMEOUT);
			connection.addRequestProperty("Accept-Encoding", "gzip");
			connection.connect();
			String lastModified = connection.getHeaderField("Last-Modified");
			if (lastModified != null) {
				if(D)  Log.d(TAG, "LAST_MODIFIED: " + lastModified);
				DateFormat formatter = new SimpleDateFormat("E, d MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
				modTime = formatter.parse(lastModified).getTime();
			}
			is = connection.getInputStream();
			String contentEncoding = connection.getHeaderField("Content-Encoding");
			if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
				if(D) Log.d(TAG, "Unzip InputStream");
				is = new GZIPInputStream(is);
			}
		} catch (IOException e) {
			if(D) Log.e(TAG, "Error downloading the file: " + url, e);
			is = null;
		} catch(ParseException e) {
			modTime = 0;
			if(D) Log.e(TAG, "Error parsing Date of URL: " + url, e);
		}
		if (is == null) {
			return;
		}
		File file = new File(mCacheFolder.getPath() + "/" + storageKey);
		// The body is written beside the cached file and replaces it only when complete.
		File part = new File(file.getPath() + ".part");
		FileOutputStream os = null;
		try {
			os = new FileOutputStream(part);
			byte[] buffer = new byte[1024];
			int fileLength = 0, length;
			while ((length = is.read(buffer)) > 0) {
				os.write(buffer, 0, length);
				fileLength += length;
			}
		} catch (FileNotFoundException e) {
			if(D) Log.e(TAG, "FileNotFound", e);
			return;
		} catch (IOException e) {
			if(D) Log.e(TAG, "IOError", e);
			part.delete();
			return;
		} finally {
			try {
				if (os != null) {
					os.close();
				}
				is.close();
			} catch (IOException e) {
			}
		}
		part.renameTo(file);
		file.setLastModified(modTime);
		// Indexed only after the rename, so a partial body never enters the map.
		mStorageCache.put(storageKey, file);
	}
}
