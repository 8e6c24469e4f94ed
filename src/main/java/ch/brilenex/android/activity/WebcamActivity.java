/*
 * Shows webcams in an ImageCarpetView that holds two pages, switched by the toolbar's segments,
 * using the webcam JSON from DataManager. updateData sets mUpdating and asks DataManager to update
 * the webcams. When it finishes, the carpet shows progress and fill runs on a new thread: it
 * parses the "Items" array into Webcam objects, stores them in mWebcams and posts fillCarpet to
 * the UI thread. The toolbar's left button starts a forced reload unless one is running, and
 * tapping a carpet item opens DetailActivity with that item under "detData".
 */
package ch.brilenex.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import ch.brilenex.android.R;
import ch.brilenex.android.activity.detail.DetailActivity;
import ch.brilenex.android.data.DataManager;
import ch.brilenex.android.data.DataUpdateHandler;
import ch.brilenex.android.data.entities.Webcam;
import ch.brilenex.android.data.interfaces.DetailViewItem;
import ch.brilenex.android.view.ImageCarpetView;
import ch.brilenex.android.view.NavigationBarView;
import ch.brilenex.android.view.ToolBarView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity showing the webcams.
 * 
 * 
 */
public class WebcamActivity extends FlurryActivity implements NavigationBarView.NavigationBarInterface {
  private static final String TAG = "WebcamActivity";
  private static final boolean D = true;

  /**
   * Column count handed to fillCarpet.
   */
  private static final int CARPET_COLUMN_COUNT = 4;

  private ImageCarpetView mCarpet;
  private NavigationBarView mNavigationBar;
  private List<Webcam> mWebcams;
  private ToolBarView mToolbar;
  /**
   * Blocks the refresh button from starting a second load. It is set in updateData and cleared at
   * the end of fill or when the update fails.
   */
  private boolean mUpdating = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.grid_list_flipper);
    mCarpet = (ImageCarpetView) findViewById(R.id.imagecarpetview);

    mToolbar = (ToolBarView) findViewById(R.id.toolbar);
    mToolbar.setOnSegmentClickListener(new ToolBarView.OnSegmentToggle() {
      @Override
      public void onToggle(Integer state) {
        // The left segment shows carpet page 0 and the right segment page 1; any other state
        // leaves the page unchanged.
        if (state == ToolBarView.SEGMENT_LEFT) {
          mCarpet.setDisplayedChild(0);
        } else if (state == ToolBarView.SEGMENT_RIGHT) {
          mCarpet.setDisplayedChild(1);
        }
      }
    });
    // The right segment starts selected, matching the setDisplayedChild(1) call at the end of
    // onCreate.
    mToolbar.setSelectedSegmentButton(ToolBarView.SEGMENT_RIGHT);
    mToolbar.setRightButtonVisibility(View.INVISIBLE);
    mToolbar.setLeftButtonClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // A tap during a running load is ignored, so two loads never overlap through this button.
        if (!mUpdating) {
          updateData(true);
        }
      }
    });

    mNavigationBar = (NavigationBarView) findViewById(R.id.navigationbar);
    mNavigationBar.setRightButtonVisibility(View.GONE);

    // The initial load does not force a reload; only the toolbar button passes true.
    updateData(false);

    // show the page matching the selected right segment
    mCarpet.setDisplayedChild(1);

  }

  /**
   * As a first step, update the data - if forceupdate is true, force the data manager to reload the
   * webcams. In case of error notify the user that there is no internet connection.
   * 
   * @param forceUpdate whether the webcams are reloaded even if data is already available
   */
  private void updateData(boolean forceUpdate) {
    mUpdating = true;

    DataManager.getInstance().updateWebcams(new DataUpdateHandler() {
      @Override
      public void onUpdateError() {
        runOnUiThread(new Runnable() {
          @Override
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
        // The carpet shows its progress at once, while the JSON parsing runs on a separate thread
        // so that fill does not run in the update callback.
        mCarpet.showProgress();
        new Thread(new Runnable() {
          @Override
          public void run() {
            fill();
          }
        }).start();
      }
    }, forceUpdate);
  }

  private void fill() {
    List<Webcam> webcams;
    JSONObject object = null;
    try {
      object = DataManager.getInstance().getWebcams();
      // Without webcam JSON the flag is reset and the carpet keeps its previous content.
      if (object == null) {
        mUpdating = false;
        return;
      }
      // Every item must carry title, descr, carpetimage_data, image_w300 and image_h480; one
      // missing key throws a JSONException, which drops the whole new list and leaves mWebcams and
      // the carpet as they were.
      JSONArray items = object.getJSONArray("Items");
      webcams = new ArrayList<Webcam>();
      for (int index = 0; index < items.length(); index++) {
        JSONObject item = (JSONObject) items.get(index);
        webcams.add(new Webcam(item.getString("title"), item.getString("descr"), item.getString("carpetimage_data"),
            item.getString("image_w300"), item.getString("image_h480")));
      }
      // The finished list replaces mWebcams in one assignment under the activity lock, and the
      // posted runnable reads that field.
      synchronized (WebcamActivity.this) {
        mWebcams = webcams;
      }

      WebcamActivity.this.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // Update view
          mCarpet.fillCarpet(mWebcams, CARPET_COLUMN_COUNT, new ImageCarpetView.OnClickListener() {
            @Override
            public void onClick(int index, DetailViewItem e) {
              Intent i = new Intent(WebcamActivity.this, DetailActivity.class);
              i.putExtra("detData", e);
              startActivity(i);
            }
          });
        }
      });
    } catch (JSONException e) {
    }
    // Cleared on the worker thread right after the redraw is posted, so the refresh button can
    // start a new load before the carpet has been redrawn.
    mUpdating = false;
  }

  /**
   * The left navigation button goes back like the system back key.
   */
  public void onLeftNavigationBarButtonClick(View v) {
    onBackPressed();
  }

  public void onRightNavigationBarButtonClick(View v) {
  }

  @Override
  protected String flurryDescripton() {
    return getString(R.string.flurry_dashboard_webcams);
  }
}
