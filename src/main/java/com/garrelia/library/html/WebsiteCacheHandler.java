package com.garrelia.library.html;

import android.os.Handler;
import android.os.Message;

/**
 * Told when htmlDownloader has stored a newer copy of a page, so the WebView can be reloaded.
 * A message with what 0 sent to it has the same effect.
 */
public abstract class WebsiteCacheHandler extends Handler {

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		if (msg.what == 0) {
			cacheUpdated();
		}
	}

	public abstract void cacheUpdated();
}
