/*
 * Lets the user switch POI filter categories on and off for the summer or the winter map. On
 * resume it reads the selected map type from DataManager and loads that season's filter list into
 * the list view. The segmented buttons switch between seasons by reloading the list, and tapping a
 * row flips the checked flag of that FilterCategory object. On pause it stores the current season
 * and passes the list shown at that moment to the matching season's store.
 */
package ch.brilenex.android.activity.detail;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioGroup;

import ch.brilenex.android.R;
import ch.brilenex.android.activity.FlurryActivity;
import ch.brilenex.android.data.DataManager;
import ch.brilenex.android.data.FilterAdapter;
import ch.brilenex.android.data.entities.FilterCategory;
import ch.brilenex.android.view.NavigationBarView;

import com.garrelia.library.views.SegmentedRadioGroup;

import java.util.List;

public class POIFilterActivity extends FlurryActivity implements RadioGroup.OnCheckedChangeListener, NavigationBarView.NavigationBarInterface {
	private static final String TAG = "POIFilterActivity";

	private NavigationBarView mNavigationbar;
	private SegmentedRadioGroup mSegmentedRadioGroup;

	/**
	 * Starts as SUMMER but is set again by onResume before the screen is shown.
	 */
	private DataManager.MapType mCurrentMapType = DataManager.MapType.SUMMER;

	private List<FilterCategory> mSummerFilters;
	private List<FilterCategory> mWinterFilters;

	private ListView mListView;

	/**
	 * The list currently bound to the list view; row taps change these same objects, and onPause
	 * stores this list.
	 */
	private List<FilterCategory> mFilters;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Any map type other than SUMMER is treated as winter.
		if (DataManager.MapType.SUMMER == DataManager.getInstance().getSelectedMap()) {
			summerSelected();
		} else {
			winterSelected();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Storing the season lets the next onResume reopen the same tab.
		DataManager.getInstance().storeSelectedMap(mCurrentMapType);

		if (DataManager.MapType.SUMMER == mCurrentMapType) {
			DataManager.getInstance().storeSummerPOIFilters(mFilters);
		} else {
			DataManager.getInstance().storeWinterPOIFilters(mFilters);
		}

	}

	private void initView() {
		setContentView(R.layout.poi_settings);
		mNavigationbar = (NavigationBarView) findViewById(R.id.navigationbar);
		mNavigationbar.setLeftButtonVisibility(View.INVISIBLE);
		mNavigationbar.setRightButtonText(getString(R.string.button_finished));

		mSegmentedRadioGroup = (SegmentedRadioGroup) findViewById(R.id.poi_filter_buttons);
		mSegmentedRadioGroup.setOnCheckedChangeListener(this);

		mListView = (ListView) findViewById(R.id.poi_filter_list);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				FilterCategory item = (FilterCategory) parent.getItemAtPosition(position);

				// Changes the flag directly on the list element, which is the same object that
				// onPause later stores.
				item.setChecked(!item.isChecked());

			}
		});

	}

	private void summerSelected() {
		mCurrentMapType = DataManager.MapType.SUMMER;
		mSegmentedRadioGroup.check(R.id.poi_filter_button_summer);

		// Each switch fetches the list from DataManager again and binds it through a new adapter.
		mFilters = DataManager.getInstance().getSummerPOIFilters();

		FilterAdapter adapter = new FilterAdapter(this, mFilters);
		mListView.setAdapter(adapter);
	}

	private void winterSelected() {
		mCurrentMapType = DataManager.MapType.WINTER;
		mSegmentedRadioGroup.check(R.id.poi_filter_button_winter);

		mFilters = DataManager.getInstance().getWinterPOIFilters();

		FilterAdapter adapter = new FilterAdapter(this, mFilters);
		mListView.setAdapter(adapter);

	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Any other id, such as a cleared selection, leaves the current list unchanged.
		if (checkedId == R.id.poi_filter_button_summer) {
			summerSelected();
		} else if (checkedId == R.id.poi_filter_button_winter) {
			winterSelected();
		}

	}

	@Override
	public void onLeftNavigationBarButtonClick(View v) {
	}

	@Override
	public void onRightNavigationBarButtonClick(View v) {
		// The "finished" button only navigates back; the filters are saved in onPause, which runs
		// as the screen leaves.
		onBackPressed();
	}

	@Override
	protected String flurryDescripton() {
		return getString(R.string.flurry_filter);
	}

}
