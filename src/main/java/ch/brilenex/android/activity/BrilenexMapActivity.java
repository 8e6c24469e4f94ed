/*
 * Shows a winter or summer area map as HTML in a WebView, next to an expandable list of the same
 * items grouped by layer. onCreate reads the season flag, wires the toolbar and navigation bar,
 * and calls updateData. That asks the DataManager singleton to refresh, and its finish callback
 * calls fill, which loads the season data into mData and rebuilds both the map HTML and the list.
 * Both show only layers whose isChecked is true, and both walk mData in its iteration order, so
 * the group index written into each pin matches the list group position that showDetailActivity
 * reads. In winter mode a segmented overlay switches between that map and a cached static image,
 * using mState and mFile.
 */
package ch.brilenex.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ViewFlipper;

import ch.brilenex.android.R;
import ch.brilenex.android.activity.detail.DetailActivity;
import ch.brilenex.android.activity.detail.MapFilterActivity;
import ch.brilenex.android.data.DataManager;
import ch.brilenex.android.data.DataUpdateHandler;
import ch.brilenex.android.data.MapListAdapter;
import ch.brilenex.android.data.entities.WhatsUp;
import ch.brilenex.android.view.NavigationBarView;
import ch.brilenex.android.view.ToolBarView;

import com.garrelia.library.GarreliaApp;
import com.garrelia.library.data.transfer.AsyncFileCache;
import com.garrelia.library.data.transfer.AsyncFileCacheHandler;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BrilenexMapActivity extends FlurryActivity implements NavigationBarView.NavigationBarInterface {
	private static final String TAG = "MapActivity";
	/**
	 * Intent extra key for the season; a missing extra means winter (see onCreate), and the value
	 * is passed on to the filter screen.
	 */
	public static final String SHOW_WINTER_MAP = "tellsIfWinterOrSummerMapShouldDisplayed";
	private boolean mIsWinter;
	private WebView mWv, mStaticImageWeb;
	private NavigationBarView mNavigationBar;
	private Map<DataManager.MapLayer, List<WhatsUp>> mData;
	private ExpandableListView mListView;
	private ViewFlipper mFlipper;
	private ToolBarView mToolbar;
	/**
	 * True from the start of updateData until fill finishes or the update fails; it keeps the
	 * toolbar refresh button from starting a second update.
	 */
	private boolean mUpdating;
	/**
	 * Request code for the filter screen; onActivityResult rebuilds the screen only for this code.
	 */
	private static final int MAPFILTER_UPDATE = 0;
	private Button mOverlayLeft;
	private Button mOverlayRight;
	/**
	 * Values for mState: OVERLAYRIGHT is the HTML map, OVERLAYLEFT the static image. In summer
	 * mode setOverlayButtons never runs, so mState keeps its default 0, which equals OVERLAYRIGHT.
	 */
	private static final int OVERLAYRIGHT = 0;
	private static final int OVERLAYLEFT = 1;
	private int mState;
	/**
	 * Latest file delivered by the file cache for the static image; it stays null until the first
	 * delivery.
	 */
	private File mFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Defaults to true, so an intent without the extra opens the winter map.
		mIsWinter = getIntent().getBooleanExtra(SHOW_WINTER_MAP, true);
		setContentView(R.layout.map_layout);

		mWv = (WebView) findViewById(R.id.map_webview);
		mListView = (ExpandableListView) findViewById(R.id.map_listview);
		mNavigationBar = (NavigationBarView) findViewById(R.id.navigationbar);
		mNavigationBar.setRightButtonVisibility(View.VISIBLE);
		mNavigationBar.setRightButtonImageResource(R.drawable.ic_navbar_settings);

		mFlipper = (ViewFlipper) findViewById(R.id.news_flipper);
		mToolbar = (ToolBarView) findViewById(R.id.toolbar);
		// The segments step the flipper forward or back between its pages rather than picking a
		// page by index.
		mToolbar.setOnSegmentClickListener(new ToolBarView.OnSegmentToggle() {
			@Override
			public void onToggle(Integer state) {
				if (state == ToolBarView.SEGMENT_LEFT) {
					mFlipper.showNext();
				} else if (state == ToolBarView.SEGMENT_RIGHT) {
					mFlipper.showPrevious();
				}
			}
		});
		mToolbar.setSelectedSegmentButton(ToolBarView.SEGMENT_RIGHT);
		mToolbar.setRightButtonVisibility(View.INVISIBLE);
		mToolbar.setRightSegmentText(getString(R.string.toolbar_statusview));
		mToolbar.setLeftButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps are ignored while an update is running, and a tap forces a refresh.
				if (!mUpdating) updateData(true);
			}
		});

		// Only winter has the overlay buttons; showSummerMap hides the overlay view.
		if (mIsWinter) {
			setOverlayButtons();
		}
		// The first load is not forced.
		updateData(false);
	}

	/**
	 * Sets the busy flag and shows the progress views before asking DataManager for the season's
	 * data. On error, the progress is hidden and the flag cleared; on finish, fill does both.
	 */
	private void updateData(boolean forceUpdate) {
		mUpdating = true;

		showProgress();

		DataUpdateHandler dataUpdateHandler = new DataUpdateHandler() {
			@Override
			public void onUpdateError() {
				// Posted to the UI thread because it changes views and shows an alert.
				runOnUiThread(new Runnable() {
					public void run() {
						hideProgress();
						mUpdating = false;
						noInternetAlert();
					}
				});
			}
			@Override
			public void onStartUpdate() {

			}
			@Override
			public void onFinishUpdate() {
				fill();
			}
		};

		if (mIsWinter) {
			DataManager.getInstance().updateWhatsUpWinter(dataUpdateHandler, forceUpdate);
			// The static image is fetched only when the cache reports a newer version for its URL.
			// This runs right after the data request is issued and does not wait for it to finish.
			if (AsyncFileCache.newerVersionAvailable(getString(R.string.wintermap_static_image_url))) {
				setStaticMap();
			}
		} else {
			DataManager.getInstance().updateWhatsUpSummer(dataUpdateHandler, forceUpdate);
		}
	}

	/**
	 * Order matters: mData must be set before the map is built, because addLinks reads it, and
	 * initList reads it too.
	 */
	private void fill() {
		mUpdating = false;
		if (mIsWinter) {
			mData = DataManager.getInstance().getWhatsUpWinter();
			showWinterMap();
		} else {
			mData = DataManager.getInstance().getWhatsUpSummer();
			showSummerMap();
		}
		initList();
		hideProgress();
	}

	/**
	 * Builds two parallel lists, with one group per checked layer and a copy of its items as the
	 * children. Example: layers A, B and C with B unchecked give groups [A, C], so C is group 1 in
	 * the list.
	 */
	private void initList() {
		Set<Map.Entry<DataManager.MapLayer, List<WhatsUp>>> set = mData.entrySet();
		List<DataManager.MapLayer> groups = new ArrayList<DataManager.MapLayer>();
		List<List<WhatsUp>> children = new ArrayList<List<WhatsUp>>();

		Iterator<Map.Entry<DataManager.MapLayer, List<WhatsUp>>> i = set.iterator();
		while (i.hasNext()) {

			Map.Entry<DataManager.MapLayer, List<WhatsUp>> e =  i.next();

			if (e.getKey().isChecked()) {

				groups.add(e.getKey());
				List<WhatsUp> whatsups = new ArrayList<WhatsUp>();
				whatsups.addAll(e.getValue());
				children.add(whatsups);
			}

		}
		// A new adapter replaces any earlier one each time fill runs, for example after returning
		// from the filter screen.
		mListView.setAdapter(new MapListAdapter(this, groups, children));

		mListView.setGroupIndicator(null);
		mListView.setCacheColorHint(0);
	    // Every group is expanded, so all items are visible without tapping the headers.
	    for(int i2=0; i2 < groups.size(); i2++){
	        mListView.expandGroup(i2);
	    }


		mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			 public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

				 showDetailActivity(groupPosition, childPosition);
				 return false;

				}
			});
	}

	/**
	 * Looks the item up in the current list adapter by position and passes it to the detail screen
	 * under "detData". It is called from list clicks and from page script through
	 * JavascriptInterface, whose indexes come from addLinks, so both must count groups the same
	 * way.
	 */
	public void showDetailActivity(int groupPosition, int childPosition) {



		Intent detail = new Intent(this, DetailActivity.class);
		detail.putExtra("detData", (Serializable)mListView.getExpandableListAdapter().getChild(groupPosition, childPosition));
		startActivity(detail);
	}

	/**
	 * Reads the base page and three layer fragments from assets. Each placeholder is replaced with
	 * its fragment when that layer is checked and with an empty string when it is not, and
	 * $LAYER_LINKS gets the pin markup.
	 */
	private void showSummerMap() {

		findViewById(R.id.map_overlay).setVisibility(View.GONE);

		String displayHtml = GarreliaApp.readAsset("sommermap/layer_00.html");
		String bikeLayer = GarreliaApp.readAsset("sommermap/layer_01_velowege.html");
		String hikingLayer = GarreliaApp.readAsset("sommermap/layer_02_wanderwege.html");
		String cablecarLayer = GarreliaApp.readAsset("sommermap/layer_03_seilbahnen.html");
		mWv.getSettings().setJavaScriptEnabled(true);
		// Lets script in the page reach JavascriptInterface under the name "main".
		mWv.addJavascriptInterface(new JavascriptInterface(),"main");

	    DataManager.getInstance().getSummerMapLayers();

	    displayHtml = displayHtml.replace("$LAYER_VELOWEGE", DataManager.MapLayer.BIKE_ROUTES.isChecked() ? bikeLayer :"");
	    displayHtml = displayHtml.replace("$LAYER_WANDERWEGE", DataManager.MapLayer.HIKING_TRAILS.isChecked() ? hikingLayer :"");
	    displayHtml = displayHtml.replace("$LAYER_BERGBAHN", DataManager.MapLayer.CABLECAR_SUMMER.isChecked() ? cablecarLayer :"");
	    displayHtml = displayHtml.replace("$LAYER_LINKS", addLinks());

		// The base URL is the sommermap asset folder, so relative references in the page resolve
		// there.
		mWv.loadDataWithBaseURL("file:///android_asset/sommermap/", displayHtml, "text/html", "utf-8", null);
		mWv.getSettings().setSupportZoom(true);
		mWv.getSettings().setBuiltInZoomControls(true);

	}

	private void showWinterMap() {
		setDynamicMap();
	}

	/**
	 * Builds the winter page the same way as the summer one, from assets at the asset root. It is
	 * used by fill and when the right overlay segment is chosen.
	 */
	private void setDynamicMap() {
		String displayHtml = GarreliaApp.readAsset("basis.html");
		String cablecarLayer = GarreliaApp.readAsset("bergbahnen.html");
		String crossCountryLayer = GarreliaApp.readAsset("langlauf.html");
		String winterHikingLayer = GarreliaApp.readAsset("winterwandern.html");
		mWv.getSettings().setJavaScriptEnabled(true);
		mWv.addJavascriptInterface(new JavascriptInterface(),"main");

		DataManager.getInstance().getWinterMapLayers();

		displayHtml = displayHtml.replace("$LAYER_BERGBAHN", DataManager.MapLayer.CABLECAR_WINTER.isChecked() ? cablecarLayer :"");
		displayHtml = displayHtml.replace("$LAYER_LANGLAUF", DataManager.MapLayer.CROSSCOUNTRY_SKIING.isChecked() ? crossCountryLayer :"");
	    displayHtml = displayHtml.replace("$LAYER_WWANDERN", DataManager.MapLayer.WINTER_HIKING.isChecked() ? winterHikingLayer :"");
	    displayHtml = displayHtml.replace("$LAYER_LINKS", addLinks());

		mWv.loadDataWithBaseURL("file:///android_asset/", displayHtml, "text/html", "utf-8", null);
		mWv.getSettings().setSupportZoom(true);
		mWv.getSettings().setBuiltInZoomControls(true);
	}

	/**
	 * Asks the file cache for the static image. The callback always stores the file but renders it
	 * only if the left segment is active when it arrives.
	 */
	protected void setStaticMap() {


		mStaticImageWeb = (WebView) findViewById(R.id.map_static_image_web);

		AsyncFileCache.getInstance().loadFile(getString(R.string.wintermap_static_image_url),
				 new AsyncFileCacheHandler() {

			@Override
			public void fileLoaded(String url, File file) {

				mFile = file;

				if(mState == OVERLAYLEFT) {
					setFileToImageView();
				}
			}
		});
	}

	protected void setFileToImageView() {
	// The page refers to the image by file name alone at a fixed 800 by 400 size; the base URL
	// below points at the app's cache directory so that name resolves.
	String image = "<body bgcolor=\"#FFFFFF\" leftmargin=\"0\" topmargin=\"0\" marginwidth=\"0\" marginheight=\"0\"><img src=\"" + mFile.getName() + "\" " +"width=\"" + "800" + "\" "+ "height=\"" + "400" + "\"></body><"  ;

		mStaticImageWeb.loadDataWithBaseURL("file:///data/data/ch.brilenex.android/cache/", image, "text/html", "utf-8", null);
		mStaticImageWeb.getSettings().setBuiltInZoomControls(true);
		mStaticImageWeb.getSettings().setSupportZoom(true);

		// The file's modification time is shown as the time of the image.
		long lastModified = mFile.lastModified();
		Date date = new Date(lastModified);


		// The localized date is followed by the hour and the two-digit minute
		String sDate = android.text.format.DateFormat.getDateFormat(this).format(date);
		sDate += " " + android.text.format.DateFormat.format("H:mm", date);

		// The date text fills the info string's format argument, for example the localized date
		// followed by " 14:05".
		String information = getString(R.string.wintermap_static_image_info, sDate);
		mToolbar.setInformationText(information);
	}

	/**
	 * Starts on the right segment, the HTML map. Each handler acts only when the state actually
	 * changes, so a tap on the active segment does nothing.
	 */
	private void setOverlayButtons() {
		mOverlayLeft = (Button)findViewById(R.id.map_overlay_seg_left);
		mOverlayRight = (Button)findViewById(R.id.map_overlay_seg_right);

		mState = OVERLAYRIGHT;


		mOverlayLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(mState == OVERLAYRIGHT) {
					mState = OVERLAYLEFT;
					mOverlayLeft.setBackgroundResource(R.drawable.seg_left_active);
					mOverlayRight.setBackgroundResource(R.drawable.seg_right_inactive);
					// The image is requested again before the flipper moves to the image page, and
					// it is rendered as soon as it arrives, because mState is already OVERLAYLEFT.
					setStaticMap();
					ViewFlipper flipper = (ViewFlipper)findViewById(R.id.map_explore_flipper);
					flipper.showNext();
				}
			}
		});
		mOverlayRight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(mState == OVERLAYLEFT) {
					mState = OVERLAYRIGHT;
					mOverlayLeft.setBackgroundResource(R.drawable.seg_left_inactive);
					mOverlayRight.setBackgroundResource(R.drawable.seg_right_active);
					// The image info text and the toolbar right button are cleared, because they
					// belong only to the static image.
					mToolbar.removeInformationText();
					mToolbar.setRightButtonVisibility(View.GONE);
					setDynamicMap();

					ViewFlipper flipper = (ViewFlipper)findViewById(R.id.map_explore_flipper);
					flipper.showPrevious();
				}
			}
		});

	}

	// ## JavaScript Interface
	final class JavascriptInterface {

		/**
		 * Called from page script with string arguments, which Integer.parseInt turns into list
		 * positions; text that is not a number throws NumberFormatException.
		 */
		public void showDetail(String MapLayerId, String position) {

			Log.d(TAG, "clicked on: " + MapLayerId);
			showDetailActivity(Integer.parseInt(MapLayerId), Integer.parseInt(position));
		}
	}

	/**
	 * Emits one div per pin for each item of each checked layer, placed at the pin's y and x and
	 * calling detail with the layer count j and item index k. Pin items get the class
	 * overlay_circle_ plus their status name, and other items get overlay_rect. Example: the
	 * second item of the first checked layer, with two pins, gives two divs calling
	 * detail('0','1').
	 */
	private String addLinks() {
		String result = "";
		Set set = mData.entrySet();

		Iterator i = set.iterator();
		int j=0;
		while(i.hasNext()) {
			Map.Entry me = (Map.Entry)i.next();

			if (((DataManager.MapLayer) me.getKey()).isChecked()) {
				for(int k=0; k<((List<WhatsUp>)me.getValue()).size(); k++){

					if(((List<WhatsUp>)me.getValue()).get(k).isPin()){
						for(WhatsUp.Pin p : ((List<WhatsUp>)me.getValue()).get(k).getPins()) {
							result += "<div style=\"top:" + p.y + "; left:" + (p.x) +   ";\" onclick=\"detail('" +j+ "','"+k+"')\" class=\"overlay_circle_" + ((List<WhatsUp>)me.getValue()).get(k).getPinStatus().getName() +"\">" + "</div>";
						}
					} else {
						for(WhatsUp.Pin p : ((List<WhatsUp>)me.getValue()).get(k).getPins()) {
							result += "<div style=\"top:" + p.y + "; left:" + (p.x) +   ";\" onclick=\"detail('" +j+ "','"+k+"')\" class=\"overlay_rect\">" + "</div>";
						}
					}
				}
				// j counts only checked layers, matching the group positions that initList builds.
				j++;
			}
		}
		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The filter screen can change which layers are checked, so the list and map are rebuilt
		// on return whatever the result code, once there is data to show.
		if (requestCode == MAPFILTER_UPDATE && mData != null) {
			fill();
		}
	}

	public void showProgress() {
		findViewById(R.id.progressbar).setVisibility(View.VISIBLE);
		findViewById(R.id.progressview).setVisibility(View.VISIBLE);
	}

	private void hideProgress() {
		findViewById(R.id.progressbar).setVisibility(View.GONE);
		findViewById(R.id.progressview).setVisibility(View.GONE);
	}

	@Override
	public void onLeftNavigationBarButtonClick(View v) {
		onBackPressed();
	}

	@Override
	public void onRightNavigationBarButtonClick(View v) {
		// Passes the season so the filter screen works on the same layers; its result comes back
		// to onActivityResult.
		Intent i = new Intent(v.getContext(), MapFilterActivity.class);
		i.putExtra(SHOW_WINTER_MAP, mIsWinter);
		startActivityForResult(i, MAPFILTER_UPDATE);
	}

	@Override
	protected String flurryDescripton() {
		// The description depends on the season.
		return mIsWinter ? getString(R.string.flurry_dashboard_winter)
				: getString(R.string.flurry_dashboard_summer);
	}

}
