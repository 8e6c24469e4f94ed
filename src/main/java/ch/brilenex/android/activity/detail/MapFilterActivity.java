/*
 * Lists the map layers of one season so each can be shown or hidden on the map. onCreate picks
 * winter or summer from a boolean intent extra and loads the matching layer list from the
 * DataManager singleton. initView then inflates poi_settings, hides the map-type selector and
 * hands that list to MapFilterAdapter through initList. The Finished button on the right leaves
 * through onBackPressed, and the left button is hidden.
 */
package ch.brilenex.android.activity.detail;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import ch.brilenex.android.R;
import ch.brilenex.android.activity.FlurryActivity;
import ch.brilenex.android.data.DataManager;
import ch.brilenex.android.data.entities.FilterCategory;
import ch.brilenex.android.view.NavigationBarView;
import ch.brilenex.android.view.ToolBarView;

import com.garrelia.library.views.SegmentedRadioGroup;

import java.util.List;

/**
 * this activity helps to show/hide POI layers on the map
 * 
 */

public class MapFilterActivity extends FlurryActivity implements
		RadioGroup.OnCheckedChangeListener, NavigationBarView.NavigationBarInterface {

	private static final String TAG = "MapFilterActivity";
	private static final String MAPTYPE = "TypeOfMap";
	private static final String LISTITEM_TITLE = null;

	private SegmentedRadioGroup mSegmentedRadioGroup;
	/**
	 * Set in onCreate together with mFilters, so both always describe the same season.
	 */
	private DataManager.MapType mCurrentMapType;

	private TextView mTitle;
	private TextView mText;

	private List<FilterCategory> mSummerFilters;
	private List<FilterCategory> mWinterFilters;
	/**
	 * The season's layers as DataManager returned them; initList passes this list to the adapter.
	 */
	private List<DataManager.MapLayer> mFilters;
	private ToolBarView mToolbar;
	private NavigationBarView mNavigationbar;
	private ListView mListView;

	private ViewFlipper mFlipper;

	// ******************** ANDROID
	// ***************************************************************************************
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// A missing extra defaults to true, so a caller that passes nothing gets the winter
		// layers.
		if (getIntent().getBooleanExtra(
				"tellsIfWinterOrSummerMapShouldDisplayed", true)) {
			mCurrentMapType = DataManager.MapType.WINTER;
			mFilters = DataManager.getInstance().getWinterMapLayers();
		} else {
			mCurrentMapType = DataManager.MapType.SUMMER;
			mFilters = DataManager.getInstance().getSummerMapLayers();
		}
		this.initView();
	}

	@Override
	protected void onResume() {

		super.onResume();
	}

	@Override
	protected void onPause() {

		super.onPause();

	}

	// ******************** PRIVATE
	// ****************************************************************************************

	// ********** UI Helper
	private void initView() {

		this.setContentView(R.layout.poi_settings);

		mNavigationbar = (NavigationBarView) this
				.findViewById(R.id.navigationbar);
		mNavigationbar.setLeftButtonVisibility(View.INVISIBLE);
		mNavigationbar.setRightButtonText(this
				.getString(R.string.button_finished));

		mTitle = (TextView) this.findViewById(R.id.poi_filter_title);
		mText = (TextView) this.findViewById(R.id.poi_filter_text);

		// The map-type selector and its layout are hidden, leaving only the layer list on this
		// screen.
		this.findViewById(R.id.poi_filter_map_select).setVisibility(View.GONE);
		this.findViewById(R.id.poi_filter_map_select_layout).setVisibility(
				View.GONE);

		// Title and text use the winter strings for either season.
		mTitle.setText(R.string.wintermap_filter_title);
		mText.setText(R.string.wintermap_filter_text);

		mSegmentedRadioGroup = (SegmentedRadioGroup) this
				.findViewById(R.id.poi_filter_buttons);
		mSegmentedRadioGroup.setOnCheckedChangeListener(this);

		mListView = (ListView) this.findViewById(R.id.poi_filter_list);
		// Must follow the findViewById above, as initList uses mListView directly.
		this.initList();

	}

	private void initList() {
		// MapFilterAdapter renders mFilters, the season list chosen in onCreate.
		mListView.setAdapter(new MapFilterAdapter(this, mFilters));

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

			}
		});
	}

	// ********** UI Interface

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {

	}

	@Override
	public void onLeftNavigationBarButtonClick(View v) {

	}

	@Override
	public void onRightNavigationBarButtonClick(View v) {
		// Finished simply closes the screen.
		this.onBackPressed();
	}

	@Override
	protected String flurryDescripton() {
		// Shares the filter event name with HotelFilterActivity.
		return this.getString(R.string.flurry_filter);
	}
}
