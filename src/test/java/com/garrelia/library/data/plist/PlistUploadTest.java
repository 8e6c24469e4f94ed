package com.garrelia.library.data.plist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class PlistUploadTest {
	@Test
	@SuppressWarnings("unchecked")
	public void aTipBecomesAnXmlPlistWithNestedImageDataAndNumbers() throws Exception {
		Map<String, Object> image = new LinkedHashMap<String, Object>();
		image.put("data", new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2});
		image.put("height", 0);
		Map<String, Object> tip = new LinkedHashMap<String, Object>();
		tip.put("description", "Falls & mill <old>");
		tip.put("image", image);
		tip.put("lat", 0f);

		String xml = Plist.toXml(tip);
		assertTrue(xml.contains("<plist version=\"1.0\">"));
		assertTrue(xml.contains("<data>"));
		assertTrue(xml.contains("<integer>0</integer>"));
		assertTrue(xml.contains("<real>0.0</real>"));

		File file = File.createTempFile("tip", ".plist");
		file.deleteOnExit();
		Files.write(file.toPath(), xml.getBytes("UTF-8"));
		Map<String, Object> back = (Map<String, Object>) Plist.load(file);
		assertEquals("Falls & mill <old>", back.get("description"));
		assertArrayEquals((byte[]) image.get("data"), (byte[]) ((Map<String, Object>) back.get("image")).get("data"));
	}
}
