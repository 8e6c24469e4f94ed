package ch.brilenex.android.data.interfaces;

import com.google.android.maps.GeoPoint;

/**
 * Extends CarpetListItem, so every DetailViewItem is also a CarpetImageItem and Serializable and
 * must provide title, teaser and image as well as the detail data below.
 */
public interface DetailViewItem extends CarpetListItem {
	/**
	 * This method returns the address to be displayed in the DetailActivity of
	 * a {@link DetailViewItem}.
	 * 
	 * @return {@link String} of the address
	 */
	String getAddress();

	/**
	 * This method returns external link to be linked by the DetailViewItem.
	 * 
	 * @return {@link String} of the link
	 */
	public String getLinkURL();

	/**
	 * This method returns the number to be called directly by the
	 * DetailActivity of a {@link DetailViewItem}.
	 * 
	 * @return {@link String} of the number to be called
	 */
	String getPhoneNumber();

	/**
	 * This method returns the number to be called directly by the
	 * DetailActivity of a {@link DetailViewItem}, this number is displayed on
	 * the screen.
	 * 
	 * @return {@link String} of the phonenumber to be displayed
	 */
	String getPhoneNumberViewable();

	/**
	 * This method returns if the {@link DetailViewItem} is a webcam.
	 * 
	 * @return <code>true</code> if the item is a webcam
	 */
	boolean isWebcam();

	/**
	 * This is the status of the Button on the DetailView.
	 * 
	 * @see PinStatus
	 * 
	 *      <b>OFF</b> - pin is off and star is off. <b>ON</b> - pin is on and
	 *      star is off. <b>ONOFF</b> - pin is on and star is on.
	 * 
	 * @return {@link PinStatus} the status of the pin
	 */
	PinStatus getPinStatus();

	/**
	 * This indicates wether the item is a MapPin.
	 * 
	 * @return <code>true</code> to indicate the item is an MapPin.
	 */
	public boolean isPin();

	/**
	 * This indicates wether there is a facebook event to be linked.
	 * 
	 * @return <code>true</code> to indicate there is a facebook event to be
	 *         linked.
	 */
	public boolean hasFacebook();

	/**
	 * This indicates a location to be opened onto a map.
	 * 
	 * @return {@link GeoPoint} indicating the location.
	 */
	public GeoPoint getMapLocation();

	/**
	 * Returns the KML url of the Element.
	 * 
	 * @return String for an KML url, <b>null</b> if there is no KML file.
	 */
	public String getKmlUrl();

	/**
	 * Enum to identify the status of the Buttons on the DetailView
	 * 
	 */
	public enum PinStatus {
		/** both star and pin buttons are off */
		OFF("off"),
		/** pin button is on / star button is off */
		ON("on"),

		/** both star and pin buttons are on */
		ONOFF("onoff");;

		private String mName;

		private PinStatus(String name) {
			this.mName = name;
		}

		/**
		 * Returns the lowercase text given to the constructor, so ONOFF gives "onoff", while
		 * name() gives the upper-case constant "ONOFF".
		 */
		public String getName() {
			return mName;
		}
	}
}
