/*
 * Base Handler that turns AsyncFileCache messages into callback methods; subclasses must implement
 * fileLoaded and may override the rest. It relies on Handler's no-argument constructor, so
 * callbacks run on the thread that created the handler, not on the download thread.
 */
package com.garrelia.library.data.transfer;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;

public abstract class AsyncFileCacheHandler extends Handler {

	private static final String TAG = "AsyncFileCacheHandler";
	public static final int MESSAGE_START = 0;
	public static final int MESSAGE_FINISH = 1;
	public static final int MESSAGE_ERROR = 2;
	public static final int MESSAGE_FINISH_CACHE = 3;
	public static final int MESSAGE_UPDATE_AVAILABLE = 4;
	public static final int MESSAGE_NO_UPDATE = 5;
	private static final boolean D = false;
	
	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		// obj is the URL String for the start, error and update codes, and a FinishedDownloadData
		// for both finish codes.
		switch(msg.what) {
		case MESSAGE_ERROR: error((String)msg.obj); break;
		case MESSAGE_FINISH: {
			FinishedDownloadData d = (FinishedDownloadData)msg.obj;
			fileLoaded(d.url, d.file); break;
		}
		case MESSAGE_FINISH_CACHE: {
			FinishedDownloadData d = (FinishedDownloadData)msg.obj;
			fileLoadedFromCache(d.url, d.file); break;
			}
		case MESSAGE_START: started((String)msg.obj); break;
		case MESSAGE_UPDATE_AVAILABLE: updateAvailable((String)msg.obj); break;
		case MESSAGE_NO_UPDATE: noUpdateAvailable((String)msg.obj); break;
		default: if(D) Log.e(TAG, "Unknown message"); break;
		}
	}
	
	public void started(String url) {
		
	}
	
	public void error(String url) {
		
	}
	
	/**
	 * Defaults to fileLoaded, so a subclass that does not care about cache hits handles both cases
	 * the same way.
	 */
	public void fileLoadedFromCache(String url, File file) {
		fileLoaded(url, file);
	}

	public abstract void fileLoaded(String url, File file);

	public void updateAvailable(String url) {
		
	}
	
	public void noUpdateAvailable(String url) {
		
	}

	static class FinishedDownloadData {
		File file;
		String url;
	}
}
