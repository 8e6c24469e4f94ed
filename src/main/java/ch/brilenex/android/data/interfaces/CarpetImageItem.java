package ch.brilenex.android.data.interfaces;

import android.graphics.Bitmap;

/**
 * Base contract for items shown as an image; CarpetListItem extends it.
 */
public interface CarpetImageItem {

	/**
	 * This method returns the image that is shown for this item.
	 * 
	 * @return {@link Bitmap} to display
	 */
	Bitmap getImage();

}
