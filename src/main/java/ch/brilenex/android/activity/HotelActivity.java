/*
 * Shows two lists, restaurants and hotels, in a flipper that the toolbar segments switch between,
 * each loaded through the data manager singleton. updateData starts both refreshes together. Each
 * completion or error runs fillRest or fillHotel, which sort the fetched list by the selected sort
 * type on the calling thread and then bind an adapter and click listener on the UI thread. The
 * mUpdating flag is set when a refresh starts and cleared by each fill. It gates the refresh
 * button, the filter screen and the refill after the filter screen returns. Tapping a row opens
 * the detail screen with that entry as a serializable extra.
 */
package ch.brilenex.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ViewFlipper;

import ch.brilenex.android.R;
import ch.brilenex.android.activity.detail.DetailActivity;
import ch.brilenex.android.activity.detail.HotelFilterActivity;
import ch.brilenex.android.data.DataManager;
import ch.brilenex.android.data.DataUpdateHandler;
import ch.brilenex.android.data.ImageListAdapter;
import ch.brilenex.android.data.entities.DistanceComparator;
import ch.brilenex.android.data.entities.HotelRestaurant;
import ch.brilenex.android.data.interfaces.DetailViewItem;
import ch.brilenex.android.view.NavigationBarView;
import ch.brilenex.android.view.ToolBarView;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public class HotelActivity extends FlurryActivity implements NavigationBarView.NavigationBarInterface {

	private static final String TAG = "HotelActivity";
	/**
	 * onActivityResult matches this code to know the filter screen has closed; the result code and
	 * returned data are never inspected.
	 */
	private static final int HOTEL_FILTER_REQUESTCODE = 0;
	private ListView mHotelView;
	private ViewFlipper mFlipper;
	private ListView mRestaurantView;
	private List<HotelRestaurant> mHotel;
	protected boolean mUpdating;
	private ToolBarView mToolbar;
	private NavigationBarView mNavigationBar;
	private List<? extends DetailViewItem> mRestaurant;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hotel_rest);

		mFlipper = (ViewFlipper) findViewById(R.id.hotel_flipper);
		mHotelView = (ListView) findViewById(R.id.hotel_listview);
		mRestaurantView = (ListView) findViewById(R.id.rest_listview);
		mToolbar = (ToolBarView) findViewById(R.id.toolbar);
		// The left segment steps the flipper forward and the right steps it back, rather than
		// jumping to a fixed child index.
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
		// Starts with the right segment, labelled with the hotel string, selected, and hides the
		// toolbar's right button so only the left refresh button is active.
		mToolbar.setSelectedSegmentButton(ToolBarView.SEGMENT_RIGHT);
		mToolbar.setRightButtonVisibility(View.INVISIBLE);
		mToolbar.setLeftSegmentText(getString(R.string.hotel_segment_restaurant));
		mToolbar.setRightSegmentText(getString(R.string.hotel_segment_hotel));
		
		// The left toolbar button forces a refresh but is ignored while one is already running, so
		// a second set of callbacks is not started on top of the first.
		mToolbar.setLeftButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!mUpdating) {
					updateData(true);
				}
			}
		});
		
		mNavigationBar = (NavigationBarView) findViewById(R.id.navigationbar);
		mNavigationBar.setRightButtonImageResource(R.drawable.ic_navbar_settings);
		
		// The first load is unforced, leaving it to the data manager whether to fetch again.
		updateData(false);
	}

	/**
	 * Sorts the given list in place and returns that same instance. ABC uses the entries' natural
	 * ordering, and any other sort type, including null, uses DistanceComparator.
	 */
	private List<HotelRestaurant> sortList(List<HotelRestaurant> list, DataManager.SortType sort) {
		if (sort == DataManager.SortType.ABC) {
			Collections.sort(list);
		} else {
			Collections.sort(list, new DistanceComparator());
		}
		return list;
	}

	/**
	 * The flag and both progress bars are set before either request starts, so they are already in
	 * place if a callback arrives at once.
	 */
	private void updateData(boolean forceUpdate) {
		mUpdating = true;

		showRestProgress();
		showHotelProgress();

		// just update all of the data at once.
		DataManager.getInstance().updateRestaurant(new DataUpdateHandler() {
			@Override
			public void onStartUpdate() {

			}

			@Override
			public void onFinishUpdate() {
				// Sorting in fillRest happens on this new thread; only the view binding is posted
				// back to the UI thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						fillRest();
					}
				}).start();
			}

			@Override
			public void onUpdateError() {
				// On failure the list is still filled from whatever the data manager returns, here
				// on the callback's own thread, and the alert is posted to the UI thread
				// afterwards.
				fillRest();
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						noInternetAlert();
					}
				});
			}
		}, forceUpdate);

		DataManager.getInstance().updateHotel(new DataUpdateHandler() {
			@Override
			public void onStartUpdate() {

			}

			@Override
			public void onFinishUpdate() {
				new Thread(new Runnable() {
					@Override
					public void run() {
						fillHotel();
					}
				}).start();
			}

			@Override
			public void onUpdateError() {
				// Same fallback as the restaurant error path but with no alert, so a round where
				// both requests fail shows the no-internet alert once.
				fillHotel();
			}
		}, forceUpdate);
	}

	/**
	 * Called off the UI thread and from the update error callbacks. It sorts first, then binds the
	 * adapter and click listener on the UI thread.
	 */
	private void fillHotel() {
		// mHotel is replaced here before binding, so the click listener's positions index the same
		// sorted list the adapter shows.
		mHotel = sortList(DataManager.getInstance().getHotels(), DataManager.getInstance().getSelectedSorttype());

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mHotelView.setAdapter(new ImageListAdapter(HotelActivity.this, mHotel));
				hideHotelProgress();
				// Each fill clears the flag on its own and does not wait for the other list to be
				// bound.
				mUpdating = false;

				mHotelView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						Intent i = new Intent(HotelActivity.this, DetailActivity.class);
						// The entry is cast to Serializable and passed under the detData key, the
						// same key the restaurant list uses.
						i.putExtra("detData", (Serializable) mHotel.get(position));
						startActivity(i);
					}
				});
			}
		});
	}

	private void fillRest() {
		mRestaurant = sortList(DataManager.getInstance().getRestaurants(), DataManager.getInstance().getSelectedSorttype());

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mRestaurantView.setAdapter(new ImageListAdapter(HotelActivity.this, mRestaurant));

				hideRestProgress();
				// Cleared independently of the hotel fill, as in fillHotel.
				mUpdating = false;

				mRestaurantView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						Intent i = new Intent(HotelActivity.this, DetailActivity.class);
						// Restaurants are passed under the same detData key as hotels.
						i.putExtra("detData", (Serializable) mRestaurant.get(position));
						startActivity(i);
					}
				});
			}
		});
	}

	public void showRestProgress() {
		findViewById(R.id.rest_progressbar).setVisibility(View.VISIBLE);
	}

	public void hideRestProgress() {
		findViewById(R.id.rest_progressbar).setVisibility(View.GONE);
	}

	private void hideHotelProgress() {
		findViewById(R.id.hotel_progressbar).setVisibility(View.GONE);
	}

	private void showHotelProgress() {
		findViewById(R.id.hotel_progressbar).setVisibility(View.VISIBLE);
	}

	@Override
	public void onLeftNavigationBarButtonClick(View v) {
		onBackPressed();
	}

	@Override
	public void onRightNavigationBarButtonClick(View v) {
		// The filter screen opens only when no refresh is running.
		if(!mUpdating) {
			Intent i = new Intent(v.getContext(), HotelFilterActivity.class);
			startActivityForResult(i, HOTEL_FILTER_REQUESTCODE);
		}
	}
	
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Any return from the filter screen, confirmed or cancelled, re-sorts both lists from
		// current data without fetching. It is skipped during a refresh because that refresh's
		// fills read the sort type themselves.
		if(HOTEL_FILTER_REQUESTCODE == requestCode) {
			if(!mUpdating) {
				showHotelProgress();
				showRestProgress();
				
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						// Both fills run one after the other on this one worker thread, and each
						// posts its own binding to the UI thread.
						fillRest();
						fillHotel();
					}
				}).start();
			}
		}
	}

	@Override
	protected String flurryDescripton() {
		// Description string handed to the base class.
		return getString(R.string.flurry_dashboard_restaurants);
	}
}
