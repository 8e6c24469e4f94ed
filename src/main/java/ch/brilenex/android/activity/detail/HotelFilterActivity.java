/*
 * Screen for picking the hotel list's sort order with a two-button segmented radio group. onResume
 * reads the stored sort type from the DataManager singleton and checks the matching button, user
 * taps reach the same setters through onCheckedChanged, and the choice flows back to DataManager
 * when the screen pauses. The Finished button leaves through onBackPressed, which passes through
 * that pause.
 */
package ch.brilenex.android.activity.detail;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import ch.brilenex.android.R;
import ch.brilenex.android.activity.FlurryActivity;
import ch.brilenex.android.data.DataManager;
import ch.brilenex.android.view.NavigationBarView;

import com.garrelia.library.views.SegmentedRadioGroup;

/**
 * Lets the user choose ABC or distance sorting. The choice is held in mCurrentSortType and written
 * to DataManager only in onPause, so every way of leaving saves it.
 */
public class HotelFilterActivity extends FlurryActivity implements
		RadioGroup.OnCheckedChangeListener, NavigationBarView.NavigationBarInterface {

	private static final String TAG = "HotelFilterActivity";

	private SegmentedRadioGroup mSegmentedRadioGroup;
	/**
	 * ABC is only a starting value; onResume replaces it with the stored type before the user can
	 * interact.
	 */
	private DataManager.SortType mCurrentSortType = DataManager.SortType.ABC;

	private NavigationBarView mNavigationbar;

	// ******************** ANDROID
	// **************************************************************************************
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.initView();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Any stored type other than ABC, null included, is shown as distance.
		if (DataManager.SortType.ABC == DataManager.getInstance()
				.getSelectedSorttype()) {
			this.abcSelected();
		} else {
			this.distanceSelected();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		DataManager.getInstance().storeSelectedSorttype(mCurrentSortType);
	}

	// ******************** PRIVATE
	// ****************************************************************************************

	// ********** UI Helper
	private void initView() {
		this.setContentView(R.layout.hotel_rest_settings);
		mNavigationbar = (NavigationBarView) this
				.findViewById(R.id.navigationbar);

		// Only the right Finished button is usable; the left handler is empty.
		mNavigationbar.setLeftButtonVisibility(View.INVISIBLE);
		mNavigationbar.setRightButtonText(this
				.getString(R.string.button_finished));

		mSegmentedRadioGroup = (SegmentedRadioGroup) this
				.findViewById(R.id.hotel_filter_buttons);
		mSegmentedRadioGroup.setOnCheckedChangeListener(this);
	}

	private void abcSelected() {
		mCurrentSortType = DataManager.SortType.ABC;
		// A RadioGroup that notifies its listener on check() calls this setter again with the same
		// id, which just reassigns the same type.
		mSegmentedRadioGroup.check(R.id.hotel_filter_button_abc);
	}

	private void distanceSelected() {
		mCurrentSortType = DataManager.SortType.DISTANCE;
		mSegmentedRadioGroup.check(R.id.hotel_filter_button_distance);
	}

	// ********** UI Interface
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Unknown ids are ignored, leaving the previous type in place.
		if (checkedId == R.id.hotel_filter_button_abc) {
			this.abcSelected();
		} else if (checkedId == R.id.hotel_filter_button_distance) {
			this.distanceSelected();
		}
	}

	@Override
	public void onLeftNavigationBarButtonClick(View v) {
	}

	@Override
	public void onRightNavigationBarButtonClick(View v) {
		// Back closes the screen, and the resulting onPause saves the choice.
		this.onBackPressed();
	}

	@Override
	protected String flurryDescripton() {
		// Same Flurry event name as MapFilterActivity.
		return this.getString(R.string.flurry_filter);
	}
}
