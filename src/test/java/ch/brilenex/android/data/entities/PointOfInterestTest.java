/*
 * Checks that hasCategories is true when any wanted category equals one entry of the point's
 * comma-separated category list.
 */
package ch.brilenex.android.data.entities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class PointOfInterestTest {
	private static PointOfInterest poi(String cat) {
		return new PointOfInterest("", "", "", "Tip", "", 8f, 46f, cat, "", "");
	}

	@Test
	public void hasCategoriesMatchesAnyOfTheCommaSeparatedCategories() {
		assertTrue(poi("1,3").hasCategories(Arrays.asList("3")));
		assertTrue(poi("1,3").hasCategories(Arrays.asList("2", "1")));
		// 13 matches neither entry 1 nor entry 3, so matching is on whole entries.
		assertFalse(poi("1,3").hasCategories(Arrays.asList("2", "13")));
		assertFalse(poi("1,3").hasCategories(Collections.<String>emptyList()));
		// A null category string matches nothing.
		assertFalse(poi(null).hasCategories(Arrays.asList("1")));
	}
}
