/*
 * Lets a list item say whether to show a compass, and give a float heading in degrees east of
 * north.
 */
package ch.brilenex.android.data.interfaces;

public interface CarpetListCompassItem {
	boolean showCompass();

	float getDegreesEastOfNorth();
}
