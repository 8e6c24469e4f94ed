/*
 * Central store for the app's remote data, device location and saved view choices, reached through
 * the lazily created getInstance singleton. A settings download fills DataSettings with
 * per-language URL tables, and most update methods look their URL up there, so updateDataSettings
 * has to finish first or the loads built on updateJSON report an error. Files arrive through
 * AsyncFileCache; JSON is parsed on a new thread into mDataStorage under a storage key, and typed
 * lists (events, news, POIs, what's up layers, weather, KML points) are built from it either at
 * once or lazily on request. Progress reaches callers as MESSAGE_START, MESSAGE_FINISH and
 * MESSAGE_ERROR messages sent to a DataUpdateHandler, or by direct handler calls. Filter and layer
 * choices persist in SharedPreferences files named after the same storage keys.
 */
package ch.brilenex.android.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Message;

import ch.brilenex.android.R;
import ch.brilenex.android.data.entities.Event;
import ch.brilenex.android.data.entities.FilterCategory;
import ch.brilenex.android.data.entities.HotelRestaurant;
import ch.brilenex.android.data.entities.News;
import ch.brilenex.android.data.entities.PointOfInterest;
import ch.brilenex.android.data.entities.Weather;
import ch.brilenex.android.data.entities.WhatsUp;

import com.google.android.maps.GeoPoint;
import com.garrelia.library.GarreliaApp;
import com.garrelia.library.data.transfer.AsyncFileCache;
import com.garrelia.library.data.transfer.AsyncFileCacheHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * All callers share one instance. The static mContext is set by the private constructor, so
 * DataSettings and every preference helper depend on getInstance having run at least once.
 */
public class DataManager {
	/**
	 * Callback for clients of the location tracking. It receives each fix that isBetterLocation
	 * accepts, and also the current fix at the moment of registration.
	 */
	public interface LocationUpdateListener {
		public void onLocationUpdated(Location location);
	}

	public interface PushFileHandler {
		/**
		 * Plain holder for the four fields getPushFile copies from a push JSON file. A field
		 * missing from the file stays null.
		 */
		class PushFileData {
			public String type;
			public String target;
			public String message;
			public String bgimage_data;
		}

		public void pushFileLoaded(PushFileData data);
	}

	public enum MapType {
		SUMMER,
		WINTER
	}

	public enum SortType {
		ABC,
		DISTANCE
	}

	public static class DataSettings {
		/**
		 * Constant names double as the keys looked up in the settings JSON, because getURLForXML
		 * passes url.toString(), which for an enum is its name. Renaming a constant breaks its
		 * lookup.
		 */
		public enum URLXML {
			URLHotelXML,
			URLRestaurantXML,
			URLWebcamXML,
			URLWebcamXML_3_1,
			URLRegisterDeviceToken,
			URLPushXMLBase,
			URLPushXML,
			URLPoiUpload,
			URLPoiXML,
			URLEventXML,
			URLWhatsUpXML,
			URLWeatherXHTML,
			URLWhatsUpWinterXML,
			URLPoisSummerXML,
			URLPoisWinterXML
		}

		private static DataSettings instance;
		/**
		 * Maps a language code from SUPPORTED_LANGUAGES to that language's key-to-URL table.
		 * mCurrentSettings points at the table for the app's lang_key resource.
		 */
		private static Map<String, Map<String, String>> mDataSettings = new HashMap<String, Map<String, String>>();
		private static Map<String, String> mCurrentSettings;

		/**
		 * update requires the settings JSON to hold one nested object for each code listed here.
		 */
		private static final String[] SUPPORTED_LANGUAGES = {"de", "en", "fr"};

		private static DataSettings getInstance() {
			if (instance == null)
				instance = new DataSettings();
			
			return instance;
		}

		private DataSettings() {

		}

		/**
		 * For each supported language, copies every key and value of its nested object into a
		 * fresh map, then selects the table for the app language. If a language object is missing,
		 * JSONException stops the loop: languages already copied stay replaced, but
		 * mCurrentSettings keeps its previous table. A null object changes nothing.
		 */
		private void update(JSONObject object) {
			if (object != null) {
				try {
					for (String lang_key : SUPPORTED_LANGUAGES) {
						JSONObject lang_dict = object.getJSONObject(lang_key); 

						Map<String, String> single_lang = new HashMap<String, String>();

						Iterator<String> iter = lang_dict.keys();
						while(iter.hasNext()) {
							String key = iter.next();
							String value = lang_dict.getString(key);
							single_lang.put(key, value);
						}

						mDataSettings.put(lang_key, single_lang);
					}

					// An app language other than de, en or fr gives null here, and after that
					// every getURLForXML call returns null.
					mCurrentSettings = mDataSettings.get(mContext.getString(R.string.lang_key));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Returns null before the first successful update and for a key the settings lack.
		 * updateJSON turns a null URL into MESSAGE_ERROR.
		 */
		public String getURLForXML(URLXML url) {
			return mCurrentSettings != null ? mCurrentSettings.get(url.toString()) : null;
		}
	}

	private static final String TAG = "DataManager";

	private static final String DATA_SETTINGS_STORAGE_KEY = "URLDataSettings";

	/**
	 * Storage keys serve as mDataStorage keys, as SharedPreferences file names for filter choices
	 * and, for the WHATSUP keys, as the season marker of each MapLayer. Their text matches the
	 * URLXML names.
	 */
	private static final String WEBCAMS_STORAGE_KEY = "URLWebcamXML";
	private static final String EVENTS_STORAGE_KEY = "URLEventXML";
	private static final String RESTAURANT_STORAGE_KEY = "URLRestaurantXML";
	private static final String HOTEL_STORAGE_KEY = "URLHotelXML";
	private static final String WHATSUP_SUMMER_STORAGE_KEY = "URLWhatsUpXML";
	private static final String WHATSUP_WINTER_STORAGE_KEY = "URLWhatsUpWinterXML";
	private static final String PUSH_ARCHIVE_STORAGE_KEY = "URLPushXML";
	private static final String POI_SUMMER_STORAGE_KEY = "URLPoisSummerXML";
	private static final String POI_WINTER_STORAGE_KEY = "URLPoisWinterXML";

	/**
	 * One preferences file holds both the selected map (SELECTED_MAP) and the sort type
	 * (SORTTYPE). activeMapLayers is a separate file, written only by the winter layer switches.
	 */
	private static final String MAP_SELECTION_NAME = "MAP_SELECTION";
	private static final String MAP_SELECTION_KEY = "SELECTED_MAP";
	private static final String SORT_SELECTION_KEY = "SORTTYPE";
	private static final String MAP_LAYERS = "activeMapLayers";

	/**
	 * Each layer ties a numeric category id from the what's up data to the storage key of the
	 * season that lists it. The constants are global mutable state: a title or checked flag set
	 * anywhere is seen everywhere.
	 */
	public enum MapLayer {
		CABLECAR_WINTER(12, WHATSUP_WINTER_STORAGE_KEY),
		CROSSCOUNTRY_SKIING(15, WHATSUP_WINTER_STORAGE_KEY),
		WINTER_HIKING(16, WHATSUP_WINTER_STORAGE_KEY),
		CABLECAR_SUMMER(2, WHATSUP_SUMMER_STORAGE_KEY),
		BIKE_ROUTES(3, WHATSUP_SUMMER_STORAGE_KEY),
		HIKING_TRAILS(4, WHATSUP_SUMMER_STORAGE_KEY);

		private String title;
		/**
		 * Starts true and is later overwritten from saved filter choices by getMapLayers and
		 * toggleMapLayer.
		 */
		private boolean checked = true;
		private final int matchingId;
		private final String storageKey;

		private MapLayer(int matchingId, String storageKey) {
			this.matchingId = matchingId;
			this.storageKey = storageKey;

			// The title falls back to the constant name, e.g. BIKE_ROUTES, until
			// parseAndUpdateWhatsUpCategories sets the server title.
			title = name();
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getTitle() {
			return title;
		}

		public boolean isChecked() {
			return checked;
		}

		public void setChecked(boolean value) {
			this.checked = value;
		}

		public int getMatchingId() {
			return matchingId;
		}

		/**
		 * Linear search over all six constants. For example, 15 gives CROSSCOUNTRY_SKIING and 5
		 * gives null, which callers treat as no layer.
		 */
		public static MapLayer mapLayerForCatId(int id) {
			for (MapLayer ml : MapLayer.values()) {
				if (ml.matchingId == id)
					return ml;
			}

			return null;
		}
	}

	/**
	 * Minimum time and distance between the updates requested from each location provider.
	 */
	private static final long LOCATION_UPDATE_TIME = 60 * 1000;			// 60 seconds
	private static final float LOCATION_UPDATE_DISTANCE = 50;			// 50 meters
	/**
	 * Age gap beyond which isBetterLocation ignores accuracy and decides by time alone.
	 */
	private static final int ONE_MINUTE = 60 * 1000;	

	private static DataManager instance;
	private static Context mContext;
	/**
	 * Counts POI downloads finished since the last updatePOIs call. It is static, so every call
	 * shares the same count.
	 */
	private static int mPOIUpdateFinished = 0;

	/**
	 * Parsed JSON per storage key. updateJSON writes it from new threads, and the getters read it
	 * from whatever thread calls them.
	 */
	private Map<String, JSONObject> mDataStorage = new ConcurrentHashMap<String, JSONObject>();
	private List<Event> mEvents;
	private List<News> mNews;
	private List<Weather> mWeather;
	private List<GeoPoint> mKml;


	/**
	 * What's up items per season storage key, then per layer. updateWhatsUp fills it.
	 */
	private Map<String, Map<MapLayer, List<WhatsUp>>> mWhatsUp = new HashMap<String, Map<MapLayer, List<WhatsUp>>>();

	/**
	 * Filter categories per what's up storage key. parseAndUpdateWhatsUpCategories replaces them.
	 */
	private Map<String, List<FilterCategory>> mWhatsUpFilter = new HashMap<String, List<FilterCategory>>();

	/**
	 * Lazy caches of the POI and filter lists. updateJSON sets the matching pair to null when new
	 * POI JSON is stored.
	 */
	private List<PointOfInterest> mSummerPOIs;
	private List<FilterCategory> mSummerFilters;
	private List<PointOfInterest> mWinterPOIs;
	private List<FilterCategory> mWinterFilters;

	private LocationManager mLocationManager;
	private LocationListener mLocationListener;	
	/**
	 * Best fix so far, as judged by isBetterLocation. It stays null until a provider or a last
	 * known location supplies one.
	 */
	private Location mMostAccurateLocation;
	private List<LocationUpdateListener> mClientLocationListeners;


	public static DataManager getInstance() {
		if (instance == null)
			instance = new DataManager();

		return instance;
	}

	/**
	 * Takes the app-wide context from the shared app class and starts location tracking at once,
	 * so the first getInstance call registers for location updates.
	 */
	private DataManager() {
		mContext = GarreliaApp.getContext();

		initLocationData();
	}

	/**
	 * Registers one shared listener with every provider, disabled ones included because
	 * getProviders(false) lists all of them. It seeds the best fix from each provider's last known
	 * location. Each fix the listener accepts is stored and then pushed to the client listeners.
	 */
	private void initLocationData() {
		mClientLocationListeners = new ArrayList<LocationUpdateListener>();
		mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		mLocationListener = new LocationListener() {
			@Override public void onStatusChanged(String provider, int status, Bundle extras) {}
			@Override public void onProviderEnabled(String provider) {}
			@Override public void onProviderDisabled(String provider) {}

			@Override
			public void onLocationChanged(Location location) {
				if (isBetterLocation(location, mMostAccurateLocation)) {
					mMostAccurateLocation = location;
					notifiyListeners(location);
				}
			}
		};

		List<String> providers = mLocationManager.getProviders(false);
		for (String provider : providers) {
			mLocationManager.requestLocationUpdates(provider, LOCATION_UPDATE_TIME, LOCATION_UPDATE_DISTANCE, mLocationListener);

			Location location = mLocationManager.getLastKnownLocation(provider);
			// While no best fix exists, isBetterLocation returns true even for a null last known
			// location, so the field can stay null until some provider has a fix.
			if (isBetterLocation(location, mMostAccurateLocation))
				mMostAccurateLocation = location;
		}
	}

	/**
	 * Decides whether a fix should replace the current best. A fix more than a minute newer always
	 * wins, one more than a minute older always loses, and within that window accuracy decides.
	 * Example: against a current 20 m fix, a new fix 30 s newer with 50 m is less accurate by 30,
	 * which is under 200, so it wins only if both fixes come from the same provider. A fix 30 s
	 * older with 10 m wins because it is more accurate.
	 */
	private boolean isBetterLocation(Location location, Location currentBestLocation) {
		boolean result = false;

		if (currentBestLocation == null)
			result = true;
		else if (location == null)
			result = false;
		else {
			long timeDelta = location.getTime() - currentBestLocation.getTime();

			boolean isSignificantlyNewer = timeDelta > ONE_MINUTE;
			boolean isSignificantlyOlder = timeDelta < -ONE_MINUTE;
			boolean isNewer = timeDelta > 0;

			if (isSignificantlyNewer)
				result = true;
			else if (isSignificantlyOlder)
				result = false;
			else {
				// The float difference is truncated to int, so accuracies less than 1 m apart
				// count as equal. For example, 20.6 against 20.0 gives 0.
				int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
				boolean isLessAccurate = accuracyDelta > 0;
				boolean isMoreAccurate = accuracyDelta < 0;
				boolean isSignificantlyLessAccurate = accuracyDelta > 200;

				boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

				if (isMoreAccurate)
					result = true;
				else if (isNewer && !isLessAccurate)
					result = true;
				else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider)
					result = true;
			}
		}

		return result;
	}

	/**
	 * Equality that accepts null: two null providers count as the same.
	 */
	private boolean isSameProvider(String provider1, String provider2) {
		if (provider1 == null)
			return provider2 == null;

		return provider1.equals(provider2);
	}

	public boolean hasLocation() {
		return mMostAccurateLocation != null;
	}

	public Location getCurrentLocation() {
		return mMostAccurateLocation;
	}

	/**
	 * The new listener gets the current fix at once, if there is one, instead of waiting for the
	 * next accepted update. Adding the same listener twice makes it notified twice, and each
	 * unregister call removes one entry.
	 */
	public void registerLocationUpdateListener(LocationUpdateListener listener) {
		mClientLocationListeners.add(listener);

		if (hasLocation())
			listener.onLocationUpdated(mMostAccurateLocation);
	}

	public void unregisterLocationUpdateListener(LocationUpdateListener listener) {
		mClientLocationListeners.remove(listener);
	}

	/**
	 * Called from the location listener for each accepted fix. The loop walks the live list, so a
	 * listener should not register or unregister from inside onLocationUpdated.
	 */
	private void notifiyListeners(Location location) {
		for (LocationUpdateListener listener : mClientLocationListeners) {
			listener.onLocationUpdated(location);
		}
	}

	/**
	 * Downloads the settings JSON from the URL in the datasettings_url resource and always
	 * re-parses it, because forceUpdate is true. On finish, the stored object goes to
	 * DataSettings.update and then handler.onFinishUpdate is called directly, so handler must not
	 * be null. Other update methods need this to finish first to get their URLs.
	 */
	public void updateDataSettings(final DataUpdateHandler handler) {
		updateJSON(DATA_SETTINGS_STORAGE_KEY, new DataUpdateHandler() {
			@Override
			public void onStartUpdate() {}

			@Override
			public void onFinishUpdate() {
				DataSettings.getInstance().update(mDataStorage.get(DATA_SETTINGS_STORAGE_KEY));

				handler.onFinishUpdate();
			}

			@Override
			public void onUpdateError() {
				handler.onUpdateError();
			}
		}, true, mContext.getString(R.string.datasettings_url));
	}

	public DataSettings getDataSettings() {
		return DataSettings.getInstance();
	}

	public void updateWebcams(final DataUpdateHandler handler) {
		updateWebcams(handler, false);
	}

	/**
	 * Webcams use the URLWebcamXML_3_1 entry, not URLWebcamXML. getWebcams returns the raw JSON
	 * without further parsing.
	 */
	public void updateWebcams(final DataUpdateHandler handler, boolean forceUpdate) {
		updateJSON(WEBCAMS_STORAGE_KEY, handler, forceUpdate, getDataSettings().getURLForXML(DataSettings.URLXML.URLWebcamXML_3_1));
	}

	public JSONObject getWebcams() {
		return mDataStorage.get(WEBCAMS_STORAGE_KEY);
	}

	public void updateEvents(final DataUpdateHandler handler) {
		updateEvents(handler, false);
	}

	/**
	 * Wraps the caller's handler. Once the JSON is stored, parseEvents builds the list, and the
	 * outcome is sent to handler as MESSAGE_FINISH or MESSAGE_ERROR. A stored object that fails to
	 * parse leaves mEvents unchanged.
	 */
	public void updateEvents(final DataUpdateHandler handler, boolean forceUpdate) {
		updateJSON(EVENTS_STORAGE_KEY, new DataUpdateHandler() {
			@Override
			public void onStartUpdate() {}

			@Override
			public void onFinishUpdate() {
				List<Event> events = parseEvents();

				if (events == null) {
					if (handler != null) {
						Message m = Message.obtain();
						m.what = DataUpdateHandler.MESSAGE_ERROR;
						handler.sendMessage(m);
					}
				} else {
					synchronized (DataManager.this) {
						mEvents = events;						
					}

					if (handler != null) {
						Message m = Message.obtain();
						m.what = DataUpdateHandler.MESSAGE_FINISH;
						handler.sendMessage(m);
					}
				}
			}

			@Override
			public void onUpdateError() {
				Message m = Message.obtain();
				m.what = DataUpdateHandler.MESSAGE_ERROR;
				handler.sendMessage(m);
			}
		}, forceUpdate, getDataSettings().getURLForXML(DataSettings.URLXML.URLEventXML));
	}

	public JSONObject getEvents() {
		return mDataStorage.get(EVENTS_STORAGE_KEY);
	}

	public List<Event> getAllEvents() {
		return mEvents;
	}

	/**
	 * Returns the first event whose id equals eventId. Returns null when none matches or events
	 * were never parsed.
	 */
	public Event getSingleEvent(String eventId) {
		if (mEvents != null) {
			for (Event e : mEvents) {
				if (e.getId().equals(eventId))
					return e;
			}
		}

		return null;
	}

	/**
	 * Reads the Items array of the stored events JSON. Each item must carry all fifteen string
	 * fields, and one missing field fails the whole parse with null. Events whose getImage() is
	 * null are left out of the list.
	 */
	private List<Event> parseEvents() {
		List<Event> result;

		try {
			JSONObject object = mDataStorage.get(EVENTS_STORAGE_KEY);

			if (object == null)
				result = null;
			else {
				JSONArray items = object.getJSONArray("Items");

				result = new ArrayList<Event>();

				for (int i = 0; i < items.length(); i++) {
					JSONObject item = (JSONObject) items.get(i);

					Event evt = new Event(item.getString("id"),
							item.getString("vid"),
							item.getString("cat"),
							item.getString("resort"),
							item.getString("title"),
							item.getString("descr"),
							item.getString("phone"),
							item.getString("fax"),
							item.getString("url"),
							item.getString("date_from"),
							item.getString("date_to"),
							item.getString("lat"),
							item.getString("long"),
							item.getString("carpetimage_data"),
							item.getString("image_url")
							);

					if (evt.getImage() != null)
						result.add(evt);
				}
			}
		} catch (JSONException e) {
			result = null;
		}

		return result;
	}

	/**
	 * Loads summer and winter POIs in parallel through one inner handler. Each finished load
	 * raises mPOIUpdateFinished, and the caller's onFinishUpdate runs once the count reaches 2,
	 * meaning both loads are done. An error from either load is forwarded at once. handler must be
	 * non-null because it is called directly.
	 */
	public void updatePOIs(final DataUpdateHandler handler, boolean forceUpdate) {
		// Reset so that the count covers only the two loads started below.
		mPOIUpdateFinished = 0;

		DataUpdateHandler innerHandler = new DataUpdateHandler() {

			@Override
			public void onStartUpdate() {}

			@Override
			public void onFinishUpdate() {
				synchronized (DataManager.this) {
					mPOIUpdateFinished++;
				}

				if (mPOIUpdateFinished >= 2)
					handler.onFinishUpdate();
			}

			@Override
			public void onUpdateError() {
				handler.onUpdateError();
			}
		};

		updateSummerPOIs(innerHandler, forceUpdate);
		updateWinterPOIs(innerHandler, forceUpdate);
	}

	public void updateSummerPOIs(DataUpdateHandler handler) {
		updateSummerPOIs(handler, false);
	}

	public void updateSummerPOIs(DataUpdateHandler handler, boolean forceUpdate) {
		updateJSON(POI_SUMMER_STORAGE_KEY, handler, forceUpdate, getDataSettings().getURLForXML(DataSettings.URLXML.URLPoisSummerXML));
	}

	public JSONObject getSummerPOIs() {
		return mDataStorage.get(POI_SUMMER_STORAGE_KEY);
	}

	public List<PointOfInterest> getAllSummerPOIs() {
		// Built once from the stored data. updateJSON drops it when new data is stored, so an empty
		// list built before the data arrives, or an old one, is built again on the next call.
		if (mSummerPOIs == null)
			mSummerPOIs = getAllPOIs(POI_SUMMER_STORAGE_KEY);

		return mSummerPOIs;
	}

	/**
	 * Lazy. Built from the ItemCats array of the stored summer JSON, with saved checked states.
	 */
	public List<FilterCategory> getSummerPOIFilters() {
		if (mSummerFilters == null)
			mSummerFilters = getFilters(POI_SUMMER_STORAGE_KEY);

		return mSummerFilters;
	}

	/**
	 * Persists each category's checked flag in the preferences file named after the summer storage
	 * key.
	 */
	public void storeSummerPOIFilters(List<FilterCategory> filters) {
		storeFilterSettings(POI_SUMMER_STORAGE_KEY, filters);
	}

	public void updateWinterPOIs(DataUpdateHandler handler) {
		updateWinterPOIs(handler, false);
	}

	public void updateWinterPOIs(DataUpdateHandler handler, boolean forceUpdate) {
		updateJSON(POI_WINTER_STORAGE_KEY, handler, forceUpdate, getDataSettings().getURLForXML(DataSettings.URLXML.URLPoisWinterXML));
	}

	public JSONObject getWinterPOIs() {
		return mDataStorage.get(POI_WINTER_STORAGE_KEY);
	}

	public List<PointOfInterest> getAllWinterPOIs() {
		if (mWinterPOIs == null)
			mWinterPOIs = getAllPOIs(POI_WINTER_STORAGE_KEY);

		return mWinterPOIs;
	}

	public List<FilterCategory> getWinterPOIFilters() {
		if (mWinterFilters == null)
			mWinterFilters = getFilters(POI_WINTER_STORAGE_KEY);

		return mWinterFilters;
	}

	public void storeWinterPOIFilters(List<FilterCategory> filters) {
		storeFilterSettings(POI_WINTER_STORAGE_KEY, filters);
	}

	/**
	 * Defaults to SUMMER when nothing is stored. The stored text must be a MapType constant name,
	 * otherwise valueOf throws IllegalArgumentException.
	 */
	public MapType getSelectedMap() {
		SharedPreferences settings = mContext.getSharedPreferences(MAP_SELECTION_NAME, 0);
		String mapType = settings.getString(MAP_SELECTION_KEY, MapType.SUMMER.toString());
		return MapType.valueOf(mapType);
	}

	public void storeSelectedMap(MapType mapType) {
		SharedPreferences settings = mContext.getSharedPreferences(MAP_SELECTION_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(MAP_SELECTION_KEY, mapType.toString());
		editor.commit();
	}

	/**
	 * Builds POIs from the Items array of the stored JSON. Missing data or any JSON error gives an
	 * empty list rather than null. lat and long are read as doubles and narrowed to float, and
	 * every item is kept whether or not it has an image.
	 */
	private List<PointOfInterest> getAllPOIs(String storageKey) {
		List<PointOfInterest> result;
		try {
			JSONObject object = mDataStorage.get(storageKey);

			if (object == null) {
				result = new ArrayList<PointOfInterest>();
			} else {
				JSONArray items = object.getJSONArray("Items");

				result = new ArrayList<PointOfInterest>();

				for (int i = 0; i < items.length(); i++) {
					JSONObject item = (JSONObject) items.get(i);

					PointOfInterest poi = new PointOfInterest(
							item.getString("phone"),
							item.getString("email"),
							item.getString("url"),
							item.getString("title"),
							item.getString("descr"),
							(float) item.getDouble("long"),
							(float) item.getDouble("lat"),
							item.getString("cat"),
							item.getString("image_url"),
							item.getString("carpetimage_data")
							);

					if (poi.getImage() == null) {
					}

					result.add(poi);
				}
			}
		} catch (JSONException e) {
			result = new ArrayList<PointOfInterest>();
		}

		return result;
	}

	/**
	 * Builds filter categories from the ItemCats array. Each category's checked flag comes from
	 * the preferences file named after storageKey, keyed by category id and defaulting to true, so
	 * new categories start checked. The list is then written back, which saves the defaults for
	 * new ids; ids the server no longer sends stay in the file. Missing data or a JSON error gives
	 * an empty list.
	 */
	private List<FilterCategory> getFilters(String storageKey) {
		List<FilterCategory> result;

		try {
			JSONObject object = mDataStorage.get(storageKey);

			if (object != null) {
				JSONArray items = object.getJSONArray("ItemCats");

				result = new ArrayList<FilterCategory>();

				SharedPreferences settings = mContext.getSharedPreferences(storageKey, 0);

				for (int i = 0; i < items.length(); i++) {
					JSONObject item = (JSONObject) items.get(i);

					String id = item.getString("id");
					String title = item.getString("title");

					FilterCategory cat = new FilterCategory(id, title);
					cat.setChecked(settings.getBoolean(id, true));

					result.add(cat);
				}

				storeFilterSettings(storageKey, result);

			} else 
				result = new ArrayList<FilterCategory>();
		} catch (JSONException e) {
			result = new ArrayList<FilterCategory>();
		}

		return result;
	}

	/**
	 * Stores one boolean per category id, and an empty list commits nothing new. commit writes
	 * synchronously before returning.
	 */
	private void storeFilterSettings(String storageKey, List<FilterCategory> cats) {
		SharedPreferences settings = mContext.getSharedPreferences(storageKey, 0);
		SharedPreferences.Editor editor = settings.edit();

		for (FilterCategory cat : cats) {
			editor.putBoolean(cat.getId(), cat.isChecked());
		}

		editor.commit();
	}

	/**
	 * Weather skips updateJSON and parses XML instead. A cached file is re-parsed only when no
	 * weather is held yet or forceUpdate is set; otherwise the held list is kept and
	 * MESSAGE_FINISH is sent. A fresh download is always parsed on a new thread, and a null result
	 * sends MESSAGE_ERROR while the previous list stays.
	 */
	public void updateWeather(final DataUpdateHandler handler, final boolean forceUpdate) {
		String url = getDataSettings().getURLForXML(DataSettings.URLXML.URLWeatherXHTML);

		if (handler != null) {
			Message m = Message.obtain();
			m.what = DataUpdateHandler.MESSAGE_START;
			handler.sendMessage(m);		
		}
		
		AsyncFileCache.getInstance().loadFile(url, new AsyncFileCacheHandler() {
			@Override
			public void error(String url) {
				super.error(url);
				
				if (handler != null) {
					Message m = Message.obtain();
					m.what = DataUpdateHandler.MESSAGE_ERROR;
					handler.sendMessage(m);
				}
			}
			
			@Override
			public void fileLoadedFromCache(String url, File file) {
				if (mWeather == null || forceUpdate)
					fileLoaded(url, file);
				else {
					if (handler != null) {
						Message m = Message.obtain();
						m.what = DataUpdateHandler.MESSAGE_FINISH;
						handler.sendMessage(m);
					}
				}
			}

			@Override
			public void fileLoaded(String url, final File file) {
				new Thread(new Runnable() {

					@Override
					public void run() {
						List<Weather> weather = parseWeatherXML(file);

						if (weather == null) {
							if (handler != null) {
								Message m = Message.obtain();
								m.what = DataUpdateHandler.MESSAGE_ERROR;
								handler.sendMessage(m);
							}
						} else {
							synchronized (DataManager.this) {
								mWeather = weather;
							}

							if (handler != null) {
								Message m = Message.obtain();
								m.what = DataUpdateHandler.MESSAGE_FINISH;
								handler.sendMessage(m);
							}
						}
					}
				}).start();
			}
		});
	}

	/**
	 * Builds one Weather per forecast day, each holding one row per location in document order.
	 * For example, 3 locations and 4 days give 4 Weather objects of 3 rows each. Each row holds
	 * the name, the min/max temperature text and a third column. An IO or XPath error is printed,
	 * and the list built so far is returned, or null if none was built yet.
	 */
	private List<Weather> parseWeatherXML(File file) {
		List<Weather> result = null;

		if (file == null)
			return null;

		try {
			FileInputStream fio = new FileInputStream(file);
			InputSource inputSource = new InputSource(fio);

			XPath xpath = XPathFactory.newInstance().newXPath();

			String location_query = "/wetterredaktion/meteodata/location";
			NodeList locations = (NodeList) xpath.evaluate(location_query, inputSource, XPathConstants.NODESET);
			// The first evaluate parses the whole document into nodes, and later queries run
			// against those nodes, so the stream can be closed here.
			fio.close();

			// The day count is the number of minimum-temperature values under the first location.
			// A location with fewer days gets empty text for the missing ones, since XPath returns
			// an empty string for an empty node set.
			String day_count_query = "values/value[@type='temperature_2m_min_12h']";
			Node first_location = locations.item(0);
			NodeList n = (NodeList) xpath.evaluate(day_count_query, first_location, XPathConstants.NODESET);
			int day_count = n.getLength();
			result = new ArrayList<Weather>();

			for (int i = 0; i < day_count; i++)
				result.add(new Weather());

			String lang_key = mContext.getString(R.string.lang_key);
			// Replacement names are matched by position: location i takes entry i when the
			// resource array has one, and otherwise keeps its own name from the XML.
			String[] loc_replacements = mContext.getResources().getStringArray(R.array.weather_location_replacements);

			for (int i = 0; i < locations.getLength(); i++) {
				Node location = locations.item(i);
				String location_name_query = "info/name/text()";
				String nameResult = (String) xpath.evaluate(location_name_query, location, XPathConstants.STRING);

				for (int j = 0; j < day_count; j++) {
					// Day j is addressed through the values element typed forecast_day followed by
					// j, e.g. forecast_day0 for the first day.
					String day_temp_min = "values[@type='forecast_day" + j + "']/value[@type='temperature_2m_min_12h']/text()";
					String day_temp_max = "values[@type='forecast_day" + j + "']/value[@type='temperature_2m_max_12h']/text()";

					String day_wind_speed = "values[@type='forecast_day" + j + "']/value[@type='windspeed_10m_mean_10min']/text()";
					String day_wind_dir = "values[@type='forecast_day" + j + "']/value[@type='winddirection_10m_mean_10min']/text()";

					String day_date = "values[@type='forecast_day" + j + "']/valid/start/text()";
					String day_flashtext = "values[@type='forecast_day" + j + "']/text[@language='" + lang_key + "']/flashtext/text()";
					String day_symbol = "values[@type='forecast_day" + j + "']/symbol/text()";

					Weather w = result.get(j);
					List<String> row = new ArrayList<String>();

					if (i < loc_replacements.length)
						row.add(loc_replacements[i]);
					else
						row.add(nameResult);

					String tempResult = String.format(mContext.getString(R.string.weather_temp_format),
							(String) xpath.evaluate(day_temp_min, location, XPathConstants.STRING),
							(String) xpath.evaluate(day_temp_max, location, XPathConstants.STRING));

					row.add(tempResult);

					// Only the location named exactly "Brilenex" supplies the flash text, symbol and
					// date. Its row gets an empty third column where other locations show wind.
					if (nameResult.equals("Brilenex")) {
						w.flashText = (String) xpath.evaluate(day_flashtext, location, XPathConstants.STRING);	
						w.symbol = (String) xpath.evaluate(day_symbol, location, XPathConstants.STRING);

						// The input pattern comes from resources and is parsed in Locale.US. A
						// parse failure is printed and leaves forecastDate unset.
						SimpleDateFormat sdf = new SimpleDateFormat(mContext.getString(R.string.weather_date_input_format), Locale.US);
						String date = (String) xpath.evaluate(day_date, location, XPathConstants.STRING);
						try {
							w.forecastDate = sdf.parse(date);
						} catch (ParseException e) {
							e.printStackTrace();
						}

						row.add("");
					} else {
						String windResult = String.format(mContext.getString(R.string.weather_wind_format),
								getLocalizedWindDirection((String) xpath.evaluate(day_wind_dir, location, XPathConstants.STRING)),
								(String) xpath.evaluate(day_wind_speed, location, XPathConstants.STRING));

						row.add(windResult);
					}

					w.data.add(row);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Maps the eight lowercase compass codes to localized strings. Any other text, including the
	 * empty string XPath gives for a missing value, maps to an empty string.
	 */
	private String getLocalizedWindDirection(String dir) {
		return dir.equals("n") ? mContext.getString(R.string.weather_wind_dir_n)
				: dir.equals("ne") ? mContext.getString(R.string.weather_wind_dir_ne)
						: dir.equals("e") ? mContext.getString(R.string.weather_wind_dir_e)
								: dir.equals("se") ? mContext.getString(R.string.weather_wind_dir_se)
										: dir.equals("s") ? mContext.getString(R.string.weather_wind_dir_s)
												: dir.equals("sw") ? mContext.getString(R.string.weather_wind_dir_sw)
														: dir.equals("w") ? mContext.getString(R.string.weather_wind_dir_w)
																: dir.equals("nw") ? mContext.getString(R.string.weather_wind_dir_nw)
																		: "";
	}

	public List<Weather> getWeather() {
		return mWeather;
	}

	/**
	 * Same wrapping as updateEvents, with parseNews run on the push archive JSON. mNews keeps its
	 * old value when parsing fails.
	 */
	public void updateNews(final DataUpdateHandler handler, boolean forceUpdate) {
		updateJSON(PUSH_ARCHIVE_STORAGE_KEY, new DataUpdateHandler() {
			@Override
			public void onStartUpdate() {}

			@Override
			public void onFinishUpdate() {
				List<News> news = parseNews();

				if (news == null) {
					if (handler != null) {
						Message m = Message.obtain();
						m.what = DataUpdateHandler.MESSAGE_ERROR;
						handler.sendMessage(m);
					}
				} else {
					synchronized (DataManager.this) {
						mNews = news;				
					}
					if (handler != null) {
						Message m = Message.obtain();
						m.what = DataUpdateHandler.MESSAGE_FINISH;
						handler.sendMessage(m);
					}
				}
			}

			@Override
			public void onUpdateError() {
				handler.onUpdateError();
			}
		}, forceUpdate, getDataSettings().getURLForXML(DataSettings.URLXML.URLPushXML));
	}

	/**
	 * Reads the Items array, whose keys are capitalized (Type, Target, Title, Schedule, Message)
	 * except bgimage_data. Any missing field fails the whole parse with null.
	 */
	private List<News> parseNews() {
		List<News> result;

		try {
			JSONObject object = mDataStorage.get(PUSH_ARCHIVE_STORAGE_KEY);

			if (object == null)
				result = null;
			else {
				JSONArray items = object.getJSONArray("Items");

				result = new ArrayList<News>();

				for (int i = 0; i < items.length(); i++) {
					JSONObject item = (JSONObject) items.get(i);

					News single_news = new News(item.getString("Type"),
							item.getString("Target"),
							item.getString("Title"),
							item.getString("Schedule"),
							item.getString("Message"),
							item.getString("bgimage_data")
							);

					result.add(single_news);
				}
			}
		} catch (JSONException e) {
			result = null;
		}

		return result;
	}

	public List<News> getNews() {
		return mNews;
	}

	/**
	 * Builds the JSON URL from the push base and a file name, replacing everything from the last
	 * dot with .gz.json; e.g. news7.xml becomes the base plus news7.gz.json. A combined string
	 * without a dot makes substring throw. The file is parsed on a new thread, and pushFileLoaded
	 * runs on that thread, with null data when the file cannot be parsed.
	 */
	public void getPushFile(String filename, final PushFileHandler handler) {
		String url = getDataSettings().getURLForXML(DataSettings.URLXML.URLPushXMLBase) + filename;
		url = url.substring(0, url.lastIndexOf("."));
		url += ".gz.json";

		AsyncFileCache.getInstance().loadFile(url, new AsyncFileCacheHandler() {

			@Override
			public void fileLoaded(String url, final File file) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						JSONObject object = parseJSON(file);
						PushFileHandler.PushFileData data = new PushFileHandler.PushFileData();

						if (object == null)
							data = null;
						else {
							try {
								data.type = object.has("type") ? object.getString("type") : null;
								data.target = object.has("target") ? object.getString("target") : null;
								data.message = object.has("message") ? object.getString("message") : null;
								data.bgimage_data = object.has("bgimage_data") ? object.getString("bgimage_data") : null;
							} catch (JSONException e) {
								data = null;
							}
						}

						if (handler != null)
							handler.pushFileLoaded(data);
					}
				}).start();
			}
		});
	}

	/**
	 * The winter and summer loads share updateWhatsUp and differ only in URL and storage key.
	 */
	public void updateWhatsUpWinter(final DataUpdateHandler handler, boolean forceUpdate) {
		updateWhatsUp(getDataSettings().getURLForXML(DataSettings.URLXML.URLWhatsUpWinterXML), WHATSUP_WINTER_STORAGE_KEY, handler, forceUpdate);
	}

	public void updateWhatsUpSummer(final DataUpdateHandler handler, boolean forceUpdate) {
		updateWhatsUp(getDataSettings().getURLForXML(DataSettings.URLXML.URLWhatsUpXML), WHATSUP_SUMMER_STORAGE_KEY, handler, forceUpdate);
	}

	/**
	 * Wraps the caller's handler. After the JSON is stored, parseWhatsUp builds the layer map,
	 * which is stored under the instance lock together with refreshed categories before
	 * MESSAGE_FINISH is sent. A parse failure sends MESSAGE_ERROR and keeps the previous map.
	 */
	private void updateWhatsUp(String url, final String storageKey, final DataUpdateHandler handler, boolean forceUpdate) {
		updateJSON(storageKey, new DataUpdateHandler() {
			@Override
			public void onStartUpdate() {}

			@Override
			public void onFinishUpdate() {
				Map<MapLayer, List<WhatsUp>> whatsup = parseWhatsUp(storageKey);

				if (whatsup == null) {
					if (handler != null) {
						Message m = Message.obtain();
						m.what = DataUpdateHandler.MESSAGE_ERROR;
						handler.sendMessage(m);
					}
				} else {
					synchronized (DataManager.this) {
						mWhatsUp.put(storageKey, whatsup);
						parseAndUpdateWhatsUpCategories(storageKey);
					}

					if (handler != null) {
						Message m = Message.obtain();
						m.what = DataUpdateHandler.MESSAGE_FINISH;
						handler.sendMessage(m);
					}
				}
			}

			@Override
			public void onUpdateError() {
				handler.onUpdateError();
			}
		}, forceUpdate, url);
	}

	/**
	 * CatItems maps category id strings to item arrays, and each array becomes the list for the
	 * MapLayer with that id. A url or image_url that is empty becomes null, and pin_status and
	 * pin_type are optional.
	 */
	private Map<MapLayer, List<WhatsUp>> parseWhatsUp(String storageKey) {
		Map<MapLayer, List<WhatsUp>> result;

		try {
			JSONObject object = mDataStorage.get(storageKey);

			if (object == null)
				result = null;
			else {
				JSONObject cats = object.getJSONObject("CatItems");

				Iterator<String> iter = cats.keys();

				result = new HashMap<MapLayer, List<WhatsUp>>();

				while(iter.hasNext()) {
					String key = iter.next();

					JSONArray items = cats.getJSONArray(key);

					List<WhatsUp> whatsupCat = new ArrayList<WhatsUp>();

					for (int i = 0; i < items.length(); i++) {
						JSONObject item = (JSONObject) items.get(i);

						List<WhatsUp.Pin> pins = new ArrayList<WhatsUp.Pin>();

						// An item with pin_status has one pin, taken from pin_x and pin_y.
						// Otherwise each pins entry, like {12, 34}, is split on the comma and
						// stripped of the braces and the space, giving x 12 and y 34. Entries that
						// do not split into exactly two parts are skipped, and an item with
						// neither field gets no pins.
						if (item.has("pin_status")) {

							WhatsUp.Pin p = new WhatsUp.Pin(
									item.getString("pin_x"),
									item.getString("pin_y")
									);

							pins.add(p);
						} else if (item.has("pins")) {
							JSONArray jsonPins = item.getJSONArray("pins");
							for (int jsonPinsIndex = 0; jsonPinsIndex < jsonPins.length(); jsonPinsIndex++) {
								String pinCoordinates = jsonPins.getString(jsonPinsIndex);
								pinCoordinates.subSequence(1, pinCoordinates.length()-1);
								String[] xyCoords = pinCoordinates.split(",");
								if (2 == xyCoords.length) {
									xyCoords[0] = xyCoords[0].replace("{", "");
									xyCoords[1] = xyCoords[1].replace("}", "");
									xyCoords[1] = xyCoords[1].replace(" ", "");

									WhatsUp.Pin p = new WhatsUp.Pin(
											xyCoords[0],
											xyCoords[1]
											);

									pins.add(p);
								}
							}
						}

						WhatsUp single_whatsup = new WhatsUp(
								item.getInt("id"),
								item.getString("title"),
								item.getString("descr"),
								item.getString("url").equals("") ? null : item.getString("url"),
										item.getString("image_url").equals("") ? null : item.getString("image_url"),
												item.has("pin_status") ? item.getString("pin_status") : null,
														item.has("pin_type") ? item.getString("pin_type") : null,
																pins,
																item.getString("kml_url")
								);

						whatsupCat.add(single_whatsup);
					}

					// A key with no matching layer is left out, and a non-numeric key throws
					// NumberFormatException, which the JSONException handler does not catch.
					if (MapLayer.mapLayerForCatId(Integer.valueOf(key)) != null)
						result.put(MapLayer.mapLayerForCatId(Integer.valueOf(key)), whatsupCat);
				}
			}
		} catch (JSONException e) {
			result = null;
		}

		return result;
	}

	/**
	 * Called only after parseWhatsUp succeeded, so the stored object exists. Rebuilds the season's
	 * filter categories with checked flags from preferences, defaulting to true, and copies each
	 * server title onto the matching MapLayer. A JSON error leaves the previous list and
	 * preferences untouched, though titles set before the error stay set.
	 */
	private void parseAndUpdateWhatsUpCategories(String storageKey) {
		JSONObject object = mDataStorage.get(storageKey);

		try {
			JSONArray cats = object.getJSONArray("ItemCats");

			List<FilterCategory> filterCats = new ArrayList<FilterCategory>();
			SharedPreferences settings = mContext.getSharedPreferences(storageKey, 0);

			for (int i = 0; i < cats.length(); i++) {
				JSONObject item = (JSONObject) cats.get(i);
				String id = item.getString("id");
				String title = item.getString("title");
				FilterCategory cat = new FilterCategory(id, title);

				cat.setChecked(settings.getBoolean(id, true));
				filterCats.add(cat);

				// Expects every category id to be numeric. An id with no MapLayer sets no title.
				if (MapLayer.mapLayerForCatId(Integer.valueOf(id)) != null)
					MapLayer.mapLayerForCatId(Integer.valueOf(id)).setTitle(title);
			}

			mWhatsUpFilter.put(storageKey, filterCats);
			storeFilterSettings(storageKey, filterCats);
		} catch (JSONException e) {}
	}

	/**
	 * Writes the three winter layer flags under their constant names into the activeMapLayers
	 * file. This file is separate from the filter preferences that getMapLayers reads.
	 */
	public void setWinterMapLayers(boolean mountainRailway, boolean crossCountrySkiing, boolean hiking) {
		SharedPreferences settings = mContext.getSharedPreferences(MAP_LAYERS, 0);
		SharedPreferences.Editor e = settings.edit();
		e.putBoolean(MapLayer.CABLECAR_WINTER.name(), mountainRailway);
		e.putBoolean(MapLayer.CROSSCOUNTRY_SKIING.name(), crossCountrySkiing);
		e.putBoolean(MapLayer.WINTER_HIKING.name(), hiking);
		e.commit();
	}

	/**
	 * position indexes MapLayer.values() in declaration order: 0 to 2 are the winter layers and 3
	 * to 5 the summer ones, so 4 flips BIKE_ROUTES. A flag never stored counts as true, so the
	 * first swap writes false. A position outside 0 to 5 throws ArrayIndexOutOfBoundsException.
	 */
	public void swapWinterMapLayer(int position) {
		SharedPreferences settings = mContext.getSharedPreferences(MAP_LAYERS, 0);
		SharedPreferences.Editor e = settings.edit();
		e.putBoolean(MapLayer.values()[position].name(), !settings.getBoolean(MapLayer.values()[position].name(), true));
		e.commit();
	}

	/**
	 * Flips the layer's in-memory flag, copies it onto the category whose id is the layer's
	 * matchingId as text (CABLECAR_SUMMER matches "2") and saves that season's filters. If the
	 * season's JSON is not loaded, getFilters returns an empty list, so only the in-memory flag
	 * changes.
	 */
	public void toggleMapLayer(MapLayer ml) {
		ml.setChecked(!ml.isChecked());

		List<FilterCategory> filters = getFilters(ml.storageKey);

		for (FilterCategory cat : filters) {
			if (cat.getId().equals("" + ml.matchingId)) {
				cat.setChecked(ml.isChecked());
			}
		}

		storeFilterSettings(ml.storageKey, filters);
	}

	public List<MapLayer> getWinterMapLayers() {
		return getMapLayers(WHATSUP_WINTER_STORAGE_KEY);
	}

	public List<MapLayer> getSummerMapLayers() {
		return getMapLayers(WHATSUP_SUMMER_STORAGE_KEY);
	}

	/**
	 * Returns the layers for the season's categories in ItemCats order, setting each shared
	 * constant's flag from the saved filter state. Categories without a layer are skipped, and a
	 * non-numeric category id throws NumberFormatException. The list is empty while the season's
	 * JSON is not loaded.
	 */
	public List<MapLayer> getMapLayers(String storageKey) {
		List<MapLayer> result = new ArrayList<MapLayer>();

		List<FilterCategory> filters = getFilters(storageKey);

		for (FilterCategory cat : filters) {
			MapLayer ml = MapLayer.mapLayerForCatId(Integer.valueOf(cat.getId()));
			if (ml == null)
				continue;
			ml.setChecked(cat.isChecked());
			result.add(MapLayer.mapLayerForCatId(Integer.valueOf(cat.getId())));
		}

		return result;
	}

	public Map<MapLayer, List<WhatsUp>> getWhatsUpWinter() {
		return mWhatsUp.get(WHATSUP_WINTER_STORAGE_KEY);
	}

	public Map<MapLayer, List<WhatsUp>> getWhatsUpSummer() {
		return mWhatsUp.get(WHATSUP_SUMMER_STORAGE_KEY);
	}

	/**
	 * Defaults to ABC. It shares the map selection's preferences file under its own key.
	 */
	public SortType getSelectedSorttype() {
		SharedPreferences settings = mContext.getSharedPreferences(MAP_SELECTION_NAME, 0);
		String sortType = settings.getString(SORT_SELECTION_KEY, SortType.ABC.toString());
		return SortType.valueOf(sortType);		
	}

	public void storeSelectedSorttype(SortType sorttype) {
		SharedPreferences settings = mContext.getSharedPreferences(MAP_SELECTION_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(SORT_SELECTION_KEY, sorttype.toString());
		editor.commit();		
	}

	/**
	 * Hotels and restaurants are stored as raw JSON. getHotels and getRestaurants re-parse it on
	 * every call, with no cache.
	 */
	public void updateHotel(DataUpdateHandler handler, boolean forceUpdate) {
		updateJSON(HOTEL_STORAGE_KEY, handler, forceUpdate, getDataSettings().getURLForXML(DataSettings.URLXML.URLHotelXML));
	}

	public List<HotelRestaurant> getHotels() {
		return getAllHotels(HOTEL_STORAGE_KEY);
	}

	/**
	 * Same rules as getAllPOIs: an empty list on missing data or a JSON error. Each hotel needs
	 * title, star and the other listed fields.
	 */
	private List<HotelRestaurant> getAllHotels(String storageKey) {
		List<HotelRestaurant> result;
		try {
			JSONObject object = mDataStorage.get(storageKey);

			if (object == null)
				result = new ArrayList<HotelRestaurant>();
			else {
				JSONArray items = object.getJSONArray("Items");

				result = new ArrayList<HotelRestaurant>();

				for (int i = 0; i < items.length(); i++) {
					JSONObject item = (JSONObject) items.get(i);

					HotelRestaurant poi = new HotelRestaurant(
							item.getString("title"),
							item.getString("url"),
							item.getString("phone"),
							item.getString("phone_d"),
							item.getString("star"),
							item.getString("descr"),
							item.getString("addr"),
							(float)item.getDouble("lat"),
							(float) item.getDouble("long"),
							item.getString("carpetimage_data"),
							item.getString("image_url")
							);

					if (poi.getImage() == null) {
					}

					result.add(poi);
				}
			}
		} catch (JSONException e) {
			result = new ArrayList<HotelRestaurant>();
		}

		return result;
	}

	public void updateRestaurant(DataUpdateHandler handler, boolean forceUpdate) {
		updateJSON(RESTAURANT_STORAGE_KEY, handler, forceUpdate, getDataSettings().getURLForXML(DataSettings.URLXML.URLRestaurantXML));
	}

	public List<HotelRestaurant> getRestaurants() {
		return getAllRestaurants(RESTAURANT_STORAGE_KEY);
	}

	/**
	 * Restaurants read name instead of title, have no star field and use the nine-argument
	 * constructor; otherwise they follow getAllHotels.
	 */
	private List<HotelRestaurant> getAllRestaurants(String storageKey) {
		List<HotelRestaurant> result;

		try {
			JSONObject object = mDataStorage.get(storageKey);

			if (object == null) 
				result = new ArrayList<HotelRestaurant>();
			else {
				JSONArray items = object.getJSONArray("Items");

				result = new ArrayList<HotelRestaurant>();

				for (int i = 0; i < items.length(); i++) {
					JSONObject item = (JSONObject) items.get(i);

					HotelRestaurant poi = new HotelRestaurant(
							item.getString("name"),
							item.getString("url"),
							item.getString("phone"),
							item.getString("phone_d"),
							item.getString("addr"),
							item.getString("descr"),
							(float)item.getDouble("lat"),
							(float) item.getDouble("long"),
							item.getString("image_url")
							);

					if (poi.getImage() == null) {
					}

					result.add(poi);
				}
			}
		} catch (JSONException e) {
			result = new ArrayList<HotelRestaurant>();
		}

		return result;
	}

	/**
	 * Shared loader for JSON data. A null URL, or the text "null", sends MESSAGE_ERROR without
	 * loading. Otherwise MESSAGE_START is sent and the file requested. A loaded file is parsed on
	 * a new thread only when nothing is stored under storageKey yet or forceUpdate is set;
	 * otherwise MESSAGE_FINISH is sent at once and the old object kept.
	 */
	private void updateJSON(final String storageKey, final DataUpdateHandler handler, final boolean forceUpdate, String url) {
		if (url == null || url.equals("null")) {
			if (handler != null) {
				Message m = Message.obtain();
				m.what = DataUpdateHandler.MESSAGE_ERROR;
				handler.sendMessage(m);
			}
		} else {
			if (handler != null) {
				Message m = Message.obtain();
				m.what = DataUpdateHandler.MESSAGE_START;
				handler.sendMessage(m);	
			}
			
			AsyncFileCache.getInstance().loadFile(url, new AsyncFileCacheHandler() {
				@Override
				public void error(String url) {
					if (handler != null) {
						Message m = Message.obtain();
						m.what = DataUpdateHandler.MESSAGE_ERROR;
						handler.sendMessage(m);
					}
				}

				@Override
				public void fileLoaded(String url, final File file) {
					if (mDataStorage.get(storageKey) == null || forceUpdate) {
						new Thread(new Runnable() {
							@Override
							public void run() {
								JSONObject object = parseJSON(file);

								if (object == null) {
									// A parse failure is reported by calling onUpdateError
									// directly rather than sending MESSAGE_ERROR, and the
									// previously stored object stays.
									handler.onUpdateError();
								} else {
									synchronized (DataManager.this) {
										mDataStorage.put(storageKey, object);
										// Clearing the POI caches makes the next getter call, such
										// as getAllSummerPOIs or getWinterPOIFilters, rebuild from
										// the new JSON.
										if (storageKey.equals(POI_SUMMER_STORAGE_KEY)) {
											mSummerPOIs = null;
											mSummerFilters = null;
										} else if (storageKey.equals(POI_WINTER_STORAGE_KEY)) {
											mWinterPOIs = null;
											mWinterFilters = null;
										}
									}

									if (handler != null) {
										Message m = Message.obtain();
										m.what = DataUpdateHandler.MESSAGE_FINISH;
										handler.sendMessage(m);	
									}
								}
							}
						}).start();
					} else {						
						if (handler != null) {
							Message m = Message.obtain();
							m.what = DataUpdateHandler.MESSAGE_FINISH;
							handler.sendMessage(m);	
						}
					}
				}
			});
		}
	}

	/**
	 * Reads the file as text, takes the first coordinates element and turns each point into a
	 * GeoPoint in microdegrees. A null file or a missing coordinates element gives null, while a
	 * file that cannot be opened gives an empty list.
	 */
	public List<GeoPoint> parseKml(File file) {
		List<GeoPoint> geoPoints;

		if (file == null)
			geoPoints = null;
		else {
			geoPoints = new ArrayList<GeoPoint>();

			try {
				FileInputStream fio = new FileInputStream(file);
				String coordinates = null;
				byte[] buffer = new byte[512];
				String content = "";

				try {
					while (fio.read(buffer) > 0) {
						content += new String(buffer);
					}
					fio.close();

					content = content.replace("xmlns", "ns");

					// 13 is the length of "<coordinates>". Only the first coordinates element is
					// read. A file without one, or a read error, gives null.
					if (content.contains("</coordinates>"))
						coordinates = content.substring(content.indexOf("<coordinates>") + 13, content.indexOf("</coordinates>"));
				} catch (IOException e) {
					e.printStackTrace();
				}

				if (coordinates == null)
					return null;

				// Points are separated by white space, as "lon,lat" with an optional third
				// value.
				String[] points = coordinates.trim().split("\\s+");

				for (String point : points) {
					// Example: 8.5,46.7,0 gives lon 8.5 and lat 46.7, stored as 46700000 and
					// 8500000. A point without a comma throws ArrayIndexOutOfBoundsException,
					// which is not caught here.
					String[] latlong = point.split(",");

					double lat = Double.parseDouble(latlong[1]);
					int iLat = toE6(lat);
					double lon = Double.parseDouble(latlong[0]);
					int iLon = toE6(lon);

					geoPoints.add(new GeoPoint(iLat, iLon));
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}

		return geoPoints;
	}

	/**
	 * Converts degrees to whole microdegrees, rounded: 46.1234567 gives 46123457.
	 */
	private int toE6(double degrees) {
		return (int) Math.round(degrees * 1E6);
	}

	/**
	 * Same flow as updateWeather, for a caller-given KML URL. mKml holds one track whatever the
	 * URL, so a cached file for another URL finishes without replacing it unless forceUpdate is
	 * set.
	 */
	public void updateKml(String url, final DataUpdateHandler handler, final boolean forceUpdate) {
		if (handler != null) {
			Message m = Message.obtain();
			m.what = DataUpdateHandler.MESSAGE_START;
			handler.sendMessage(m);	
		}
		
		AsyncFileCache.getInstance().loadFile(url, new AsyncFileCacheHandler() {

			@Override
			public void fileLoadedFromCache(String url, File file) {
				if (mKml == null || forceUpdate)
					fileLoaded(url, file);
				else {
					if (handler != null) {
						Message m = Message.obtain();
						m.what = DataUpdateHandler.MESSAGE_FINISH;
						handler.sendMessage(m);	
					}
				}
		
			}
			
			@Override
			public void fileLoaded(final String url, final File file) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						List<GeoPoint> kml = parseKml(file);

						if (kml == null) {
							if (handler != null) {
								Message m = Message.obtain();
								m.what = DataUpdateHandler.MESSAGE_ERROR;
								handler.sendMessage(m);	
							}
						} else {
							synchronized (DataManager.this) {
								mKml = kml;				
							}
							if (handler != null) {
								Message m = Message.obtain();
								m.what = DataUpdateHandler.MESSAGE_FINISH;
								handler.sendMessage(m);	
							}
						}
					}
				}).start();
			}
		});
	}

	public List<GeoPoint> getKml() {
		return mKml;
	}

	/**
	 * Reads the whole file into memory, decodes it as UTF-8 and returns its first JSON value as a
	 * JSONObject. A null file, an IO failure or malformed JSON gives null.
	 */
	private JSONObject parseJSON(File file) {
		JSONObject object;

		if (file == null)
			object = null;
		else {
			FileInputStream fio;
			try {
				fio = new FileInputStream(file);
				ByteArrayOutputStream sb = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int length;

				while ((length = fio.read(buffer)) > 0) {
					sb.write(buffer, 0, length);
				}
				fio.close();

				// Decoding only after all bytes are collected keeps intact any multi-byte UTF-8
				// character split across two 1024-byte reads.
				String json = sb.toString("UTF-8");

				object = (JSONObject) new JSONTokener(json).nextValue();
			} catch (FileNotFoundException e) {
				object = null;
				e.printStackTrace();
			} catch (IOException e) {
				object = null;
				e.printStackTrace();
			} catch (JSONException e) {
				object = null;
				e.printStackTrace();
			}
		}

		return object;
	}
}
