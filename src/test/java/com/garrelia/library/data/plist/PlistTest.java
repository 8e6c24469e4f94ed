/*
 * Round-trips a map through Plist.store and Plist.load, and checks that load rejects files that
 * are not plists. The values cover a string with non-ASCII text, int, long, double, both booleans,
 * byte data and a list that holds a nested map.
 */
package com.garrelia.library.data.plist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class PlistTest {

	@Test
	public void storeLoadAndToXmlRoundTripEveryValueKind() throws Exception {
		Map<String, Object> inner = new LinkedHashMap<String, Object>();
		inner.put("flag", true);
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("name", "Café");
		map.put("count", 42);
		// This value is above the int range, so it must come back as a Long, while 42 comes back
		// as an Integer.
		map.put("big", 5000000000L);
		map.put("ratio", 2.5);
		map.put("off", false);
		map.put("data", new byte[] { 1, 2, 3 });
		map.put("list", Arrays.asList("a", 7, inner));
		File file = File.createTempFile("plist", ".plist");

		Plist.store(map, file);
		Map<?, ?> loaded = (Map<?, ?>) Plist.load(file);

		assertEquals("Café", loaded.get("name"));
		assertEquals(42, loaded.get("count"));
		assertEquals(5000000000L, loaded.get("big"));
		assertEquals(2.5, loaded.get("ratio"));
		assertEquals(false, loaded.get("off"));
		assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) loaded.get("data"));
		assertEquals(Arrays.asList("a", 7, inner), loaded.get("list"));
		// The file's UTF-8 bytes must equal toXml of the same map, so store writes exactly that
		// text.
		assertEquals(Plist.toXml(map), new String(Files.readAllBytes(file.toPath()), "UTF-8"));
	}

	@Test
	public void aFileThatIsNoPlistGivesXmlParseException() throws Exception {
		// HTML, non-XML text and an empty file must each fail with XmlParseException instead of
		// loading.
		for (String text : new String[] { "<html><body>no plist</body></html>", "{ not = a plist", "" }) {
			File file = File.createTempFile("noplist", ".txt");
			Files.write(file.toPath(), text.getBytes("UTF-8"));
			try {
				Plist.load(file);
				fail("loaded " + text);
			} catch (XmlParseException expected) {
			}
		}
	}
}
