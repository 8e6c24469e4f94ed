/*
 * Shows events as a grid of images with two pages that the toolbar segments switch between.
 * onCreate wires the toolbar and navigation bar and calls updateData, which asks the DataManager
 * singleton for the events. Its finish callback runs fill, which puts all events in a five-column
 * grid whose taps open the detail screen with that event. mUpdating keeps the refresh button from
 * starting a second update while one runs.
 */
package ch.brilenex.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import ch.brilenex.android.R;
import ch.brilenex.android.activity.detail.DetailActivity;
import ch.brilenex.android.data.DataManager;
import ch.brilenex.android.data.DataUpdateHandler;
import ch.brilenex.android.data.entities.Event;
import ch.brilenex.android.data.interfaces.DetailViewItem;
import ch.brilenex.android.view.ImageCarpetView;
import ch.brilenex.android.view.NavigationBarView;
import ch.brilenex.android.view.ToolBarView;

import java.util.List;

public class EventActivity extends FlurryActivity implements NavigationBarView.NavigationBarInterface{

	private List<Event> mEvents;
	private ImageCarpetView mCarpet;
	private NavigationBarView mNavigationBar;
	private ToolBarView mToolbar;
	private boolean mUpdating = false;

	private static final String TAG = "EventActivity";
	/**
	 * Column count passed to the grid on every fill.
	 */
	private static final int CARPET_COLUMN_COUNT = 5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.grid_list_flipper);

		mCarpet = (ImageCarpetView) findViewById(R.id.imagecarpetview);

		// Toolbar buttons
		mToolbar = (ToolBarView) findViewById(R.id.toolbar);
		mToolbar.setOnSegmentClickListener(new ToolBarView.OnSegmentToggle() {
			@Override
			public void onToggle(Integer state) {
				if (state == ToolBarView.SEGMENT_LEFT) {
					// The left segment shows child 0 and the right shows child 1.
					mCarpet.setDisplayedChild(0);
				} else if (state == ToolBarView.SEGMENT_RIGHT) {
					mCarpet.setDisplayedChild(1);
				}
			}
		});
		mToolbar.setSelectedSegmentButton(ToolBarView.SEGMENT_RIGHT);
		mToolbar.setRightButtonVisibility(View.INVISIBLE);
		mToolbar.setLeftButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag blocks a second refresh while one is running. It is set in updateData()
				// and cleared at the end of fill() or when the update fails.
				if (!mUpdating) {
					updateData(true);
				}
			}
		});

		// Navigation bar
		mNavigationBar = (NavigationBarView) findViewById(R.id.navigationbar);
		mNavigationBar.setRightButtonVisibility(View.INVISIBLE);

		updateData(false);
		// Shows child 1 so the page matches the right segment selected above.
		mCarpet.setDisplayedChild(1);
	}

	private void updateData(boolean forceUpdate) {
		mUpdating = true;
		DataManager.getInstance().updateEvents(new DataUpdateHandler() {
			@Override
			public void onUpdateError() {
				// Posted to the UI thread because it changes state read by the click handler and
				// shows an alert.
				runOnUiThread(new Runnable() {
					public void run() {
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
				// The grid's progress is shown just before it is filled.
				mCarpet.showProgress();
				fill();
			}
		}, forceUpdate);
	}

	private void fill() {
		mEvents = DataManager.getInstance().getAllEvents();
		mCarpet.fillCarpet(mEvents, CARPET_COLUMN_COUNT, new ImageCarpetView.OnClickListener() {
			@Override
			public void onClick(int index, DetailViewItem e) {
				// Start detail activity
				Intent i = new Intent(EventActivity.this, DetailActivity.class);
				// The tapped item goes to the detail screen under the "detData" key.
				i.putExtra("detData", e);
				startActivity(i);
			}
		});
		// The flag is cleared only after the grid is filled, so a refresh tap during filling is
		// ignored.
		mUpdating = false;
	}

	@Override
	public void onLeftNavigationBarButtonClick(View v) {
		onBackPressed();
	}

	/**
	 * Does nothing; the right navigation button is hidden in onCreate.
	 */
	@Override
	public void onRightNavigationBarButtonClick(View v) {
	}

	@Override
	protected String flurryDescripton() {
		return getString(R.string.flurry_dashboard_events);
	}
}
