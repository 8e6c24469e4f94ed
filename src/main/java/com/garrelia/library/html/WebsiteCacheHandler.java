/*
 * Handler subclass whose subclasses implement cacheUpdated; like any Handler, it is bound to the
 * looper of the thread that creates it.
 */
package com.garrelia.library.html;

import android.os.Handler;

/**
 * Told when htmlDownloader has stored a newer copy of a page, so the WebView can be reloaded.
 */
public abstract class WebsiteCacheHandler extends Handler {

	public abstract void cacheUpdated();
}
