/*
 * Checks URLWrapper's mapping between remote URLs and files below a local base folder, its refusal
 * of paths that climb out of that folder, and how it resolves a page's relative links back to
 * remote URLs.
 */
package com.garrelia.library.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class URLWrapperTest {
	private static final String REMOTE = "http://localhost:8123/";

	@Test
	public void mapsRemoteUrlsToLocalFilesAndBack() throws Exception {
		String base = Files.createTempDirectory("site").toString();
		URLWrapper w = new URLWrapper(REMOTE, base + "/");

		File f = w.getLocalFile(REMOTE + "dir/sub/page.html");
		assertEquals(new File(base, "dir/sub/page.html"), f);
		assertTrue(f.getParentFile().isDirectory());
		assertEquals(REMOTE + "dir/sub/page.html", w.getRemoteAddress("file://" + f.getAbsolutePath()));
	}

	@Test
	public void rejectsPathsThatClimbAboveTheLocalBase() throws Exception {
		String base = Files.createTempDirectory("site").toString();
		URLWrapper w = new URLWrapper(REMOTE, base + "/");
		// A .. that stays inside the base is allowed and is left unnormalized in the returned
		// File. Backslashes count as separators, so the last path is refused just like the second.
		assertEquals(new File(base + "/a/../c.js"), w.getLocalFile(REMOTE + "a/../c.js"));
		for (String path : new String[] { "../x", "a/../../x", "a\\..\\..\\x" }) {
			try {
				w.getLocalFile(REMOTE + path);
				fail(path);
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	@Test
	public void resolvesRelativeAssetUrlsAgainstThePage() {
		URLWrapper w = new URLWrapper(REMOTE, "/tmp/site");
		String page = REMOTE + "a/b/page.html";
		assertEquals(REMOTE + "a/b/x.js", w.getRemoteAssetUrlFromRelative("x.js", page));
		assertEquals(REMOTE + "a/img/p.png", w.getRemoteAssetUrlFromRelative("../img/p.png", page));
		assertEquals(REMOTE + "css/s.css", w.getRemoteAssetUrlFromRelative("/css/s.css", page));
		// The page path's own .. is applied first, so the page counts as lying in a/ and x.js
		// resolves there.
		assertEquals(REMOTE + "a/x.js", w.getRemoteAssetUrlFromRelative("x.js", REMOTE + "a/b/../page.html"));
		// a link that checkForAbsoluteLinks turned into a '../' chain up to the host's folder
		assertEquals(REMOTE + "a/b/x.js", w.getRemoteAssetUrlFromRelative("../../../localhost:8123/a/b/x.js", page));
		assertEquals(REMOTE + "a/b/c.html", w.getAbsolutUrlFromRelative("c.html", page));
	}
}
