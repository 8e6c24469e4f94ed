/*
 * Starts an AsyncFileCache load for a URL. An anonymous handler decodes the loaded file into the
 * ImageView, scaling it if asked. The progress view is hidden on success and on error.
 */
package com.garrelia.library.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import com.garrelia.library.data.transfer.AsyncFileCache;
import com.garrelia.library.data.transfer.AsyncFileCacheHandler;

import java.io.File;

/**
 * Fills ImageViews with images loaded through AsyncFileCache. download must be called on the UI
 * thread: the cache handler is made there, so the view is set on that thread too.
 */
public class ImageDownloader {
	/**
	 * Shows progress (may be null) until the image is set or loading failed. With width and
	 * height both above 0 the bitmap is scaled to that size.
	 */
	public void download(String url, final ImageView imageView, final View progress, final int width, final int height) {
		if (progress != null) {
			progress.setVisibility(View.VISIBLE);
		}
		AsyncFileCache.getInstance().loadFile(url, new AsyncFileCacheHandler() {

			@Override
			public void fileLoaded(String url, File file) {
				// decodeFile gives null for a file that is not an image; the view is then cleared
				// and progress is still hidden.
				Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath());
				if (bm != null && width > 0 && height > 0) {
					// Scaled to exactly width by height, so a size with another aspect ratio
					// stretches the image.
					bm = Bitmap.createScaledBitmap(bm, width, height, true);
				}
				imageView.setImageBitmap(bm);
				hideProgress();
			}

			@Override
			public void error(String url) {
				hideProgress();
			}

			private void hideProgress() {
				if (progress != null) {
					progress.setVisibility(View.GONE);
				}
			}
		});
	}
}
