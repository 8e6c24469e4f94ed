/*
 * Downloads URLs into the app's cache directory on background threads and reports progress to
 * Android Handlers. Callers go through the singleton. loadFile and loadFileWithTag group handlers
 * by storage key in mDownloadingStorageKeys, so one download serves every handler waiting on that
 * key, and checkForNewerVersion groups its handlers the same way in mUpdatingStorageKeys. Both
 * kinds of worker share a limit of three running threads; extra threads wait in a queue that
 * processQueue drains as earlier ones finish. Files are named by an MD5-derived storage key,
 * indexed in mStorageCache at startup, and stamped with the server's Last-Modified time so later
 * HEAD requests can tell whether a copy is stale. A connectivity receiver keeps a flag that holds
 * downloads back while no network is active.
 */
package com.garrelia.library.data.transfer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Message;
import android.util.Log;

import com.garrelia.library.GarreliaApp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.GZIPInputStream;

public class AsyncFileCache {
	private static final String TAG = "AsyncFileCache";
	private static final boolean D = false;

	public static final int READ_TIMEOUT = 2000;
	public static final int READ_TIMEOUT_SHORT = 1000;
	private static final int CONNECTION_TIMEOUT_SHORT = 2000;

	/**
	 * Shared cap for download and update-check threads together; mRunningThreads counts threads
	 * started and not yet finished.
	 */
	private static final int CONCURRENT_DOWNLOADS = 3;
	/**
	 * Static so getFullPath can read it, but assigned only in the constructor, so getInstance()
	 * must have run before getFullPath is called.
	 */
	private static File mCacheFolder;
	/**
	 * Storage key to file, filled from the cache folder at construction and on each successful
	 * download or import; most access also holds the instance lock.
	 */
	private Map<String, File> mStorageCache;
	private static AsyncFileCache INSTANCE = null;
	private int mRunningThreads = 0;
	/**
	 * Threads that could not start because the cap was reached; processQueue starts them first-in
	 * first-out.
	 */
	private Queue<Thread> mThreadQueue = new LinkedBlockingQueue<Thread>();

	/**
	 * Storage key to the handlers waiting on one download. The entry exists from the first request
	 * until the worker's clearHandlers, and later requests with a handler only append here instead
	 * of starting another thread.
	 */
	private Map<String, List<AsyncFileCacheHandler>> mDownloadingStorageKeys = new HashMap<>();
	/**
	 * Same grouping for checkForNewerVersion; the check thread removes the entry after notifying.
	 */
	private Map<String, List<AsyncFileCacheHandler>> mUpdatingStorageKeys = new HashMap<>();	
	private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(D) Log.d(TAG, "Network Broadcast received");
			// These extras feed only the debug logging; the flag below depends solely on whether
			// the system reports an active network.
			boolean noConnection = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE);
			String reason = intent.getStringExtra(ConnectivityManager.EXTRA_REASON);
			boolean isFailover = intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, Boolean.FALSE);
			NetworkInfo currentNetworkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			NetworkInfo otherNetworkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo current = cm.getActiveNetworkInfo(); 
			if(D) Log.d(TAG, "NOCO: " + noConnection);
			if(D) Log.d(TAG, "REASON: " + reason);
			if(D) Log.d(TAG, "FAIL: " + isFailover);
			if(D) Log.d(TAG, "CUR: " + currentNetworkInfo);
			if(D) Log.d(TAG, "OTH: " + otherNetworkInfo);
			if(D) Log.d(TAG, "ACTIVE: " + current);
			synchronized(AsyncFileCache.this) {
				if(current != null) {
					mDataConnectionEstablished = true;
				} else {
					mDataConnectionEstablished = false;
				}
			}
		}
	};
	/**
	 * Starts false and changes only in mConnReceiver, so downloads wait in DownloadRunnable.run
	 * until a connectivity broadcast reports an active network.
	 */
	protected boolean mDataConnectionEstablished;

	private AsyncFileCache() {
		mCacheFolder = GarreliaApp.getContext().getCacheDir();
		if (!mCacheFolder.exists()) {
			if(!mCacheFolder.mkdir()) {
				if(D) Log.e(TAG, "Error making AsyncFileCacheFolder");
			}
		}
		mStorageCache = Collections.synchronizedMap(new HashMap<String, File>());
		mDataConnectionEstablished = false;
		registerReceivers();
		// Re-indexes files already on disk under their names, which are the storage keys
		// downloadFile saved them as, so cached files survive a restart; any other file in this
		// directory is indexed too.
		File[] files = mCacheFolder.listFiles();
		for (File f : files) {
			mStorageCache.put(f.getName(), f);
		}
	}
	public static AsyncFileCache getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new AsyncFileCache();
		}
		return INSTANCE;
	}

	/**
	 * Hashes the URL alone, so entries stored with a non-empty tag are not found here; only
	 * untagged loads match.
	 */
	public boolean hasFile(String url) {
		String storageKey = generateStorageKey(url);
		synchronized (AsyncFileCache.this) {
			boolean hasfile = mStorageCache.containsKey(storageKey);
			if(D) {
				if(hasfile) {
					Log.d(TAG, "File " + storageKey + " for URL " + url + " found");
				} else {
					Log.d(TAG, "File " + storageKey + " for URL " + url + " not found");
				}
			}
			return hasfile;
		}
	}

	/**
	 * Returns null when the key is absent; no freshness check against the server is made.
	 */
	public File getCachedFile(String url) {
		if (!hasFile(url)) {
			return null;
		}
		String storageKey = generateStorageKey(url);
		synchronized (AsyncFileCache.this) {
			return mStorageCache.get(storageKey);
		}
	}


	/**
	 * Registers an existing file under the key loadFileWithTag would use, without writing it into
	 * the cache folder; a file outside that folder is not re-indexed by the constructor after a
	 * restart.
	 */
	public void importFileWithTag(String url, String tag, File file) {
		final String storageKey = generateStorageKey(url + tag);
		synchronized (AsyncFileCache.this) {
			if(D) Log.d(TAG, "File " + storageKey + " for URL " + url + " imported");
			mStorageCache.put(storageKey, file);
		}
	}

	/**
	 * A null handler skips the grouping and always starts or queues its own worker; that worker
	 * still notifies any handlers that other calls registered for the same key.
	 */
	public void loadFileWithTag(String url, String tag, AsyncFileCacheHandler handler) {
		final String storageKey = generateStorageKey(url + tag);
		if(handler != null)
			synchronized(AsyncFileCache.this) {
				if (mDownloadingStorageKeys.containsKey(storageKey)) {
					if(D) Log.d(TAG, "Image " + storageKey + " is already beeing downloaded, wait until finished");
					mDownloadingStorageKeys.get(storageKey).add(handler);
					return;
				} else {
					List<AsyncFileCacheHandler> handlers = new ArrayList<>();
					handlers.add(handler);
					mDownloadingStorageKeys.put(storageKey, handlers);
				}
			}
		// Reached only by the first request for a key or by a request with a null handler.
		Thread t = new Thread(new DownloadRunnable(url, tag, handler));
		synchronized (AsyncFileCache.this) {
			// Checked and updated under the same monitor that synchronized processQueue uses, so
			// the count and queue stay consistent.
			if(mRunningThreads < CONCURRENT_DOWNLOADS) {
				mRunningThreads++;
				t.start();
			} else {
				try {
					mThreadQueue.add(t);
				} catch(IllegalArgumentException e2) {
				}
			}
		}
	}

	public void loadFile(String url, AsyncFileCacheHandler handler) {
		this.loadFileWithTag(url, "", handler);
	}

	/**
	 * Worker for one load request. It answers every handler grouped under its key and calls
	 * processQueue exactly once on each exit path to free its slot.
	 */
	private class DownloadRunnable implements Runnable {

		private String mURL;
		private String mTag;
		private AsyncFileCacheHandler mHandler;

		public DownloadRunnable(String url, String tag, AsyncFileCacheHandler handler) {
			mURL = url;
			mTag = tag;
			mHandler = handler;
		}

		public void run() {
			String storageKey = generateStorageKey(mURL + mTag);
			// A cache hit still costs a HEAD request for the server's Last-Modified. Handlers then
			// get MESSAGE_FINISH_CACHE and never MESSAGE_START.
			if(mStorageCache.containsKey(storageKey) && mStorageCache.get(storageKey).lastModified() >= checkRemoteModificationTime(mURL)) {
				File file = mStorageCache.get(storageKey);
				if(file != null) {
					if(D) Log.d(TAG, "Found file " + storageKey + " for URL " + mURL + " in cache");
					sendMessages(storageKey, generateFinishCacheMessage(file));
					clearHandlers(storageKey);
					processQueue();
					return;
				}
			}
			// MESSAGE_START reaches handlers only when a download is about to be attempted.
			sendMessages(storageKey, generateStartMessage());
			if(D) Log.d(TAG, "Begin download of " + mURL);
			boolean isConnected;
			synchronized(AsyncFileCache.this) {
				isConnected = mDataConnectionEstablished;
			}
			// Poll until a data connection is reported or the thread is interrupted
			while (!isConnected) {
				try {
					if(D) Log.d(TAG, "Waiting for data Connection to download image " + storageKey);
					synchronized (this) {
						// Waits on this runnable, which nothing notifies, so each pass is a 2000
						// ms pause before rechecking the flag; an interrupt breaks the loop and
						// the download is attempted regardless of connectivity.
						this.wait(CONNECTION_TIMEOUT_SHORT);
					}
					synchronized(AsyncFileCache.this) {
						isConnected = mDataConnectionEstablished;
					}
				} catch (InterruptedException e) {
					if(D) Log.e(TAG, "I was interrupted", e);
					break;
				}
			}
			// Handlers that joined before clearHandlers all receive the result; a request arriving
			// after it starts a fresh worker.
			File file = downloadFile(mURL, mTag);
			if (file == null) {
				if(D) Log.e(TAG, "Error while downloading file: " + storageKey);
				sendMessages(storageKey, generateErrorMessage());
				clearHandlers(storageKey);
				processQueue();
			} else {
				synchronized (AsyncFileCache.this) {
					if(D) Log.d(TAG, "File " + storageKey + " for URL " + mURL + " added to cache");
					// Indexed before handlers are told, so lookups made in response to
					// MESSAGE_FINISH already see the file.
					mStorageCache.put(storageKey, file);
				}
				sendMessages(storageKey, generateFinishMessage(file));
				clearHandlers(storageKey);
				processQueue();
			}
		}

		private void sendMessages(String storageKey, Message m) {
			synchronized(AsyncFileCache.this) {
				if (mDownloadingStorageKeys.containsKey(storageKey)) {
					for (AsyncFileCacheHandler handler : mDownloadingStorageKeys.get(storageKey)) {
						// Each handler gets its own copy from Message.obtain(m), since one Message
						// instance cannot sit in several handler queues at once.
						handler.sendMessage(Message.obtain(m));
					}
				}
			}
		}

		/**
		 * Removing the key lets the next request for it start a new worker instead of attaching to
		 * this finished one.
		 */
		private void clearHandlers(String storageKey) {
			synchronized(AsyncFileCache.this) {
				if (mDownloadingStorageKeys.containsKey(storageKey)) {
					mDownloadingStorageKeys.remove(storageKey);
				}
			}
		}
		private Message generateStartMessage() {
			Message m = Message.obtain();
			m.what = AsyncFileCacheHandler.MESSAGE_START;
			m.obj = mURL;
			return m;
		}

		private Message generateErrorMessage() {
			Message m = Message.obtain();
			m.what = AsyncFileCacheHandler.MESSAGE_ERROR;
			m.obj = mURL;
			return m;
		}

		private Message generateFinishMessage(File file) {
			Message m = Message.obtain();
			m.what = AsyncFileCacheHandler.MESSAGE_FINISH;
			AsyncFileCacheHandler.FinishedDownloadData data = new AsyncFileCacheHandler.FinishedDownloadData();
			data.file = file;
			data.url = mURL;
			m.obj = data;
			return m;
		}

		/**
		 * Carries the same url and file payload as MESSAGE_FINISH; only the what code differs.
		 */
		private Message generateFinishCacheMessage(File file) {
			Message m = generateFinishMessage(file);
			m.what = AsyncFileCacheHandler.MESSAGE_FINISH_CACHE;
			return m;
		}

	}

	/**
	 * Frees the finishing thread's slot and hands it straight to the oldest queued thread.
	 * Example: with 3 running and 2 queued, a finish drops the count to 2, starts one queued
	 * thread and brings it back to 3.
	 */
	private synchronized void processQueue() {
		mRunningThreads--;
		if(!mThreadQueue.isEmpty()) {
			mRunningThreads++;
			mThreadQueue.remove().start();
		}
	}


	/**
	 * Reports through handlers whether the server has a newer copy than the cache, without
	 * downloading. Handlers per key are grouped in mUpdatingStorageKeys, and the check thread
	 * shares the download threads' cap and queue.
	 */
	public void checkForNewerVersion(String url, String tag, AsyncFileCacheHandler handler) {
		final String storageKey = generateStorageKey(url + tag);
		if(handler != null) {
			synchronized(AsyncFileCache.this) {
				if (mUpdatingStorageKeys.containsKey(storageKey)) {
					if(D) Log.d(TAG, "Image " + storageKey + " is already beeing updated, wait until finished");
					mUpdatingStorageKeys.get(storageKey).add(handler);
					return;
				} else {
					List<AsyncFileCacheHandler> handlers = new ArrayList<>();
					handlers.add(handler);
					mUpdatingStorageKeys.put(storageKey, handlers);
				}
			}
		}
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				// An uncached key is reported as an update being available.
				if (mStorageCache.containsKey(storageKey)) {
					boolean newerVersionAvailable = false;
					long localModificationTime = getInstance().mStorageCache.get(storageKey).lastModified();
					long remoteModificationTime = checkRemoteModificationTime(url);
					// A failed or header-less HEAD gives -1, below a non-negative local timestamp,
					// so this case ends as no update.
					if(remoteModificationTime < 0) {
						newerVersionAvailable = false;
					}
					if (localModificationTime < remoteModificationTime) {
						newerVersionAvailable = true;
					}
					if(!newerVersionAvailable) {
						Message m = Message.obtain();
						m.what = AsyncFileCacheHandler.MESSAGE_NO_UPDATE;
						m.obj = url;
						synchronized(AsyncFileCache.this) {
							if (mUpdatingStorageKeys.containsKey(storageKey)) {
								for (AsyncFileCacheHandler handler : mUpdatingStorageKeys.get(storageKey)) {
									handler.sendMessage(Message.obtain(m));
								}
								mUpdatingStorageKeys.remove(storageKey);
							}
						}
						processQueue();
					} else {
						Message m = Message.obtain();
						m.what = AsyncFileCacheHandler.MESSAGE_UPDATE_AVAILABLE;
						m.obj = url;
						synchronized(AsyncFileCache.this) {
							if (mUpdatingStorageKeys.containsKey(storageKey)) {
								for (AsyncFileCacheHandler handler : mUpdatingStorageKeys.get(storageKey)) {
									handler.sendMessage(Message.obtain(m));
								}
								mUpdatingStorageKeys.remove(storageKey);
							}
						}
						processQueue();
					}
				} else {
					Message m = Message.obtain();
					m.what = AsyncFileCacheHandler.MESSAGE_UPDATE_AVAILABLE;
					m.obj = url;
					synchronized(AsyncFileCache.this) {
						if (mUpdatingStorageKeys.containsKey(storageKey)) {
							for (AsyncFileCacheHandler handler : mUpdatingStorageKeys.get(storageKey)) {
								handler.sendMessage(Message.obtain(m));
							}
							mUpdatingStorageKeys.remove(storageKey);
						}
					}
					processQueue();
				}
			}
		});
		synchronized (AsyncFileCache.this) {
			if(mRunningThreads < CONCURRENT_DOWNLOADS) {
				mRunningThreads++;
				t.start();
			} else {
				try {
					mThreadQueue.add(t);
				} catch(IllegalArgumentException e2) {
				}
			}
		}
	}

	/**
	 * Synchronous check on the caller's thread, doing network I/O there, using the untagged key. A
	 * missing entry gives true, an unreachable server or missing date gives false, and otherwise
	 * true only when the server time is later. Example: a file downloaded without Last-Modified is
	 * stamped 0, so any later server date makes this true.
	 */
	public static boolean newerVersionAvailable(String url) {
		boolean newerVersionAvailable = false;
		String storageKey = generateStorageKey(url);
		if (!getInstance().mStorageCache.containsKey(storageKey)) {
			newerVersionAvailable = true;
		} else {
			long localModificationTime = getInstance().mStorageCache.get(storageKey).lastModified();
			long remoteModificationTime = checkRemoteModificationTime(url);
			if(remoteModificationTime < 0) {
				newerVersionAvailable = false;
			} else if (localModificationTime < remoteModificationTime) {
				newerVersionAvailable = true;
			}
		}
		return newerVersionAvailable;
	}

	/**
	 * Sends a HEAD request and parses Last-Modified as an HTTP date with English day and month
	 * names into epoch milliseconds; returns -1 on a connection error, a missing header or an
	 * unparsable date.
	 */
	private static long checkRemoteModificationTime(String url) {
		long modificationTime = -1;
		try {
			URL imageURL = new URL(url);
			HttpURLConnection connection;
			connection = (HttpURLConnection) imageURL.openConnection();
			connection.setConnectTimeout(CONNECTION_TIMEOUT_SHORT);
			connection.setReadTimeout(READ_TIMEOUT_SHORT);
			connection.setRequestMethod("HEAD");
			connection.connect();
			String lastModified = connection.getHeaderField("Last-Modified");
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
	 * Issues a GET with short timeouts and returns the Content-Length header without reading the
	 * body: -1 if the server omits the header, 0 if the connection fails.
	 */
	private static long getRemoteFileSize(String url) {
		long size = 0;
		try {
			URL imageURL = new URL(url);
			HttpURLConnection connection;
			connection = (HttpURLConnection) imageURL.openConnection();
			connection.setConnectTimeout(CONNECTION_TIMEOUT_SHORT);
			connection.setReadTimeout(READ_TIMEOUT_SHORT);
			connection.setRequestMethod("GET");
			connection.connect();
			size = connection.getContentLength();
		} catch (IOException e) {
			if(D) Log.e(TAG, "URL not reachable: " + url, e);
		}
		return size;
	}

	public static String getStorageKey(String url) {
		return generateStorageKey(url);
	}

	/**
	 * Path for a download with an empty tag; tagged loads hash url plus tag and land under a
	 * different name.
	 */
	public static String getFullPath(String url) {
		return mCacheFolder.getPath() + "/" + getStorageKey(url);
	}

	/**
	 * Hex of the MD5 of the string's default-charset bytes. BigInteger drops leading zeros, so
	 * keys can be shorter than 32 characters: a digest starting with byte 0x0f yields a key
	 * starting with f. The fallback uses the text after the last slash.
	 */
	private static String generateStorageKey(String url) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] url_bytes = url.getBytes();
			digest.update(url_bytes, 0, url_bytes.length);
			byte[] messageDigest = digest.digest();
			return new BigInteger(1, messageDigest).toString(16);
		} catch (NoSuchAlgorithmException e) {
			if(D) Log.e(TAG, "Could not create MD5 key for cache thus using url path");
			return url.substring(url.lastIndexOf("/") + 1);
		}
	}

	/**
	 * Returns null on a non-200 response or a connection error. Because the date is parsed before
	 * the stream is opened, an unparsable Last-Modified also leaves is null and returns null.
	 * A body cut off midway, or a file that cannot be written, returns null too.
	 */
	private File downloadFile(String url, String tag) {
		InputStream is = null;
		String storageKey = generateStorageKey(url + tag);
		// Stays 0 when the server sends no Last-Modified, so the file is then stamped 0.
		long modTime = 0;
		try {
			URL fileURL = new URL(url);
			HttpURLConnection connection;
			connection = (HttpURLConnection) fileURL.openConnection();
			connection.setConnectTimeout(CONNECTION_TIMEOUT_SHORT);
			connection.setReadTimeout(READ_TIMEOUT);
			// The response is wrapped in GZIPInputStream below only when it declares gzip
			// encoding, so plain bodies pass through unchanged.
			connection.addRequestProperty("Accept-Encoding", "gzip");
			connection.connect();
			if(HttpURLConnection.HTTP_OK != connection.getResponseCode()) {
				if(D) Log.e(TAG, "Server returned HTTP " + connection.getResponseCode()
						+ " " + connection.getResponseMessage());
				return null;
			}
			String lastModified = connection.getHeaderField("Last-Modified");
			if (lastModified != null) {
				if(D) Log.d(TAG, "LAST_MODIFIED: " + lastModified);
				DateFormat formatter = new SimpleDateFormat("E, d MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
				modTime = formatter.parse(lastModified).getTime();
			}
			is = connection.getInputStream();
			String contentEncoding = connection.getHeaderField("Content-Encoding");
			if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
				if (D) Log.d(TAG, "Unzip InputStream");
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
			if (D) Log.e(TAG, "inputstream is null");
			return null;
		}
		File file = new File(mCacheFolder.getPath() + "/" + storageKey);
		// The body is written beside the cached file and replaces it only when complete.
		File part = new File(file.getPath() + ".part");
		FileOutputStream os = null;
		try {
			os = new FileOutputStream(part);
			byte[] buffer = new byte[1024];
			int fileLength = 0, length;
			if (D) Log.v(TAG, "Before While");
			// read returns -1 at end of stream; the loop also stops on a 0-byte read.
			while ((length = is.read(buffer)) > 0) {
				os.write(buffer, 0, length);
				fileLength += length;
			}
		} catch (FileNotFoundException e) {
			if(D) Log.e(TAG, "FileNotFound", e);
			return null;
		} catch (IOException e) {
			if(D) Log.e(TAG, "IOError", e);
			part.delete();
			return null;
		} finally {
			try {
				if (os != null) {
					os.close();
				}
				is.close();
			} catch (IOException e) {
			}
		}
		// The timestamp is set after the rename so it lands on the final file; later freshness
		// checks compare it with the server's Last-Modified, and equal values count as up to date.
		part.renameTo(file);
		file.setLastModified(modTime);
		return file;
	}

	private void registerReceivers() {
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		GarreliaApp.getContext().registerReceiver(mConnReceiver, filter);
	}
}
