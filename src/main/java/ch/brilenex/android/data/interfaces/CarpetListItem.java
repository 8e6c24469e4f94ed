package ch.brilenex.android.data.interfaces;

import java.io.Serializable;

/**
 * This is the default information {@link CarpetListItem}s provide.
 * 
 */
public interface CarpetListItem extends CarpetImageItem, Serializable {

	/**
	 * This method returns the title of a {@link CarpetListItem}.
	 * 
	 * @return {@link String} of the title
	 */
	String getTitle();

	/**
	 * This method returns a subtitle of a {@link CarpetListItem}.
	 * 
	 * @return {@link String} of the subtitle
	 */
	String getSubTitle();

	/**
	 * This method returns a teaser of a {@link CarpetListItem}.
	 * 
	 * @return {@link String} of the teaser
	 */
	String getTeaser();

	/**
	 * This method returns the URL of the image of a {@link CarpetListItem}.
	 * 
	 * @return {@link String} of the image URL
	 */
	String getImageURL();

}
