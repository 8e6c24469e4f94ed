/*
 * Tests DataSettings.update, a private method reached by reflection, on JSON that maps each
 * language to its own map of feed URLs. The language used comes from the lang_key string of
 * DataManager's context. The second test swaps that context by reflection for one whose resources
 * answer with a language the JSON lacks.
 */
package ch.brilenex.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import ch.brilenex.android.R;
import ch.brilenex.android.TestHost;
import ch.brilenex.android.data.DataManager.DataSettings;
import ch.brilenex.android.data.DataManager.DataSettings.URLXML;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataSettingsTest {
	/**
	 * Unquoted keys and single quotes are accepted by org.json's lenient parser.
	 */
	private static final String ALL = "{de:{URLEventXML:'de'},en:{URLEventXML:'en'},fr:{URLEventXML:'fr'}}";

	private static void update(DataSettings settings, String json) throws Exception {
		Method update = DataSettings.class.getDeclaredMethod("update", JSONObject.class);
		update.setAccessible(true);
		update.invoke(settings, new JSONObject(json));
	}

	@Test
	public void settingsMissingALanguageKeepTheCurrentOnes() throws Exception {
		TestHost.connect();
		DataSettings settings = DataManager.getInstance().getDataSettings();
		update(settings, ALL);
		// The language key from the test setup selects the en map.
		assertEquals("en", settings.getURLForXML(URLXML.URLEventXML));

		update(settings, "{de:{URLEventXML:'de2'},en:{URLEventXML:'en2'}}");
		// These settings lack fr, so the en URL from before stays instead of becoming en2.
		assertEquals("en", settings.getURLForXML(URLXML.URLEventXML));
	}

	@Test
	public void unknownLangKeyLeavesEveryURLNull() throws Exception {
		TestHost.connect();
		DataSettings settings = DataManager.getInstance().getDataSettings();
		final Context app = RuntimeEnvironment.getApplication();
		final Resources res = app.getResources();
		final Resources italian = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
			@Override
			public String getString(int id) {
				// Only lang_key is changed, and every other string lookup goes to the real
				// resources.
				return id == R.string.lang_key ? "it" : super.getString(id);
			}
		};
		update(settings, ALL);
		assertEquals("en", settings.getURLForXML(URLXML.URLEventXML));
		Field context = DataManager.class.getDeclaredField("mContext");
		context.setAccessible(true);
		// mContext is static, hence the null target; this swaps the context for every later
		// DataManager call in the run.
		context.set(null, new ContextWrapper(app) {
			@Override
			public Resources getResources() {
				return italian;
			}
		});
		update(settings, ALL);

		// The JSON has no it entry, so every feed URL ends up null instead of keeping the earlier
		// en values.
		for (URLXML url : URLXML.values())
			assertNull(settings.getURLForXML(url));
	}
}
