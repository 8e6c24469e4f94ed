/*
 * Handler base that maps three update codes to callbacks, only fileGotUpdated being required;
 * through Handler's default constructor it runs them on the thread that created it.
 */
package com.garrelia.library.data.transfer;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;

public abstract class AsyncFileUpdateHandler extends Handler {

	private static final String TAG = "AsyncFileUpdateHandler";
	public static final int MESSAGE_GOT_UPDATE = 0;
	public static final int MESSAGE_FILE_UPDATED = 1;
	public static final int MESSAGE_NO_UPDATE = 2;
	private static final boolean D = false;
	
	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		// Codes 0 to 2 reuse numbers that AsyncFileCacheHandler gives other meanings, so each
		// message must go to the handler type it was built for; MESSAGE_FILE_UPDATED carries a
		// FinishedDownloadData.
		switch(msg.what) {
		case MESSAGE_GOT_UPDATE: updateOnServerAvailable((String)msg.obj); break;
		case MESSAGE_FILE_UPDATED: {
			AsyncFileCacheHandler.FinishedDownloadData d = (AsyncFileCacheHandler.FinishedDownloadData)msg.obj;
			fileGotUpdated(d.url, d.file); break;
		}
		case MESSAGE_NO_UPDATE: noUpdateAvailable((String)msg.obj); break;
		default: if(D) Log.e(TAG, "Unknown message"); break;
		}
	}
	
	public void updateOnServerAvailable(String url) {
		
	}
	public abstract void fileGotUpdated(String url, File file);
	
	public void noUpdateAvailable(String url) {
	
	}
}
