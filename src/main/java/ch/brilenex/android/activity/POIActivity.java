/*
 * Shows points of interest in an image grid from GridListActivity, limited to the categories
 * checked in the current season's filters. updateData asks the data manager to refresh. On success
 * a worker thread runs updatePOIs, which picks the summer or winter set, filters it into mPOIs and
 * calls fill to populate the carpet on the UI thread. Returning from the filter screen repeats the
 * filtering without fetching. mUpdating is set when a refresh starts and cleared on fill or error,
 * and it blocks refreshes and the filter screen in the meantime.
 */
package ch.brilenex.android.activity;

import android.content.Intent;
import android.view.View;

import ch.brilenex.android.R;
import ch.brilenex.android.activity.detail.DetailActivity;
import ch.brilenex.android.activity.detail.POIAddActivity;
import ch.brilenex.android.activity.detail.POIFilterActivity;
import ch.brilenex.android.data.DataManager;
import ch.brilenex.android.data.DataUpdateHandler;
import ch.brilenex.android.data.entities.FilterCategory;
import ch.brilenex.android.data.entities.PointOfInterest;
import ch.brilenex.android.data.interfaces.DetailViewItem;
import ch.brilenex.android.view.ImageCarpetView;
import ch.brilenex.android.view.ToolBarView;

import java.util.ArrayList;
import java.util.List;

public class POIActivity extends GridListActivity {
	
	protected static final String TAG = "POIActivity";
	protected static final boolean D = false;
	/**
	 * Column count passed to fillCarpet for the grid.
	 */
	protected static final int CARPET_COLUMN_COUNT = 4;

	private static final int POI_FILTER_REQUESTCODE = 1;
	private List<PointOfInterest> mPOIs;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Any return from the filter screen, whatever its result code, refilters on a worker
		// thread. It is skipped during a refresh because that refresh ends in updatePOIs anyway.
		if(POI_FILTER_REQUESTCODE == requestCode) {
			if(!mUpdating) {
				mCarpet.showProgress();
				
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						updatePOIs();
					}
				}).start();
			}
		}
	}

	private void updatePOIs() {
		List<PointOfInterest> pois;
		List<FilterCategory> filters;
		// Only SUMMER selects the summer data; any other map value, including null, falls back to
		// the winter POIs and filters.
		if(DataManager.MapType.SUMMER == DataManager.getInstance().getSelectedMap()) {
			pois = DataManager.getInstance().getAllSummerPOIs();
			filters = DataManager.getInstance().getSummerPOIFilters();
		} else {
			pois = DataManager.getInstance().getAllWinterPOIs();
			filters = DataManager.getInstance().getWinterPOIFilters();
		}
		
		// mPOIs is replaced under the activity's lock; fill reads it later on the UI thread.
		synchronized (this) {
			mPOIs = filterPOIs(pois, filters);
		}
		
		fill();
	}
	
	/**
	 * Collects the ids of checked categories, then keeps each POI whose hasCategories accepts that
	 * id list. It returns a new list and leaves the input unchanged. For example, with A checked
	 * and B unchecked, catIds is [A] and each POI is tested against [A]. With nothing checked,
	 * catIds is empty and the result rests on hasCategories.
	 */
	private List<PointOfInterest> filterPOIs(List<PointOfInterest> pois, List<FilterCategory> filters) {
		List<String> catIds = new ArrayList<String>();
		for(FilterCategory f : filters) {
			if(f.isChecked()) {
				catIds.add(f.getId());
			}
		}
		
		List<PointOfInterest> filteredPOIs = new ArrayList<PointOfInterest>();
		
		for(PointOfInterest poi : pois) {
			if(poi.hasCategories(catIds)) {
				filteredPOIs.add(poi);
			}
		}
		return filteredPOIs;
	}
	
	@Override
	protected void initViews() {

		mToolbar.setOnSegmentClickListener(new ToolBarView.OnSegmentToggle() {
			@Override
			public void onToggle(Integer state) {
				if (state == ToolBarView.SEGMENT_LEFT) {
					// The left segment shows child 0 and the right shows child 1, by fixed index.
					mCarpet.setDisplayedChild(0);
				} else if (state == ToolBarView.SEGMENT_RIGHT) {
					mCarpet.setDisplayedChild(1);
				}
			}
		});

		mToolbar.setSelectedSegmentButton(ToolBarView.SEGMENT_RIGHT);
		mToolbar.setRightButtonVisibility(View.VISIBLE);
		// The add screen opens whether or not a refresh is running.
		mToolbar.setRightButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(v.getContext(), POIAddActivity.class);
				v.getContext().startActivity(i);
			}
		});
		
		mToolbar.setLeftButtonVisibility(View.VISIBLE);
		mToolbar.setLeftButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mUpdating) {
					updateData(true);
				}
			}
		});

		mNavigationBar.setRightButtonVisibility(View.VISIBLE);
		mNavigationBar.setRightButtonImageResource(R.drawable.ic_navbar_settings);

		// Starts an unforced load. Child 1 is then shown to match the right segment selected
		// above.
		updateData(false);

		mCarpet.setBackgroundColor(0xFF000000);
		mCarpet.setDisplayedChild(1);
	}

	@Override
	protected void updateData(boolean forceUpdate) {
		mUpdating = true;

		mCarpet.showProgress();

		// Hole dir alle POI
		DataManager.getInstance().updatePOIs(new DataUpdateHandler() {
			@Override
			public void onStartUpdate() {
				
			}
			
			@Override
			public void onFinishUpdate() {
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						updatePOIs();
					}
				}).start();
			}
			
			@Override
			public void onUpdateError() {
				// On failure the grid is not refilled; the flag is cleared and the alert shown on
				// the UI thread.
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						mUpdating = false;
						noInternetAlert();
					}
				});
			}
		}, forceUpdate);
	}

	@Override
	protected void fill() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Setze alle Daten und fertig
				mCarpet.fillCarpet(mPOIs, CARPET_COLUMN_COUNT, new ImageCarpetView.OnClickListener() {
					@Override
					public void onClick(int index, DetailViewItem e) {
						Intent i = new Intent(POIActivity.this, DetailActivity.class);
						i.putExtra("detData", e);
						startActivity(i);
					}
				});
				
				// Cleared after the grid is filled or when the update fails, which re-enables
				// refresh and the filter screen.
				mUpdating = false;
			}
		});
	}

	@Override
	public void onLeftNavigationBarButtonClick(View v) {
		onBackPressed();
	}

	@Override
	public void onRightNavigationBarButtonClick(View v) {
		
		// The filter screen opens only when no refresh is running.
		if(!mUpdating) {
			Intent i = new Intent(v.getContext(), POIFilterActivity.class);
			startActivityForResult(i, POI_FILTER_REQUESTCODE);
		}
	}

	@Override
	protected String flurryDescripton() {
		// Description string handed to the base class.
		return getString(R.string.flurry_dashboard_tips);
	}
}
