/*
 * Lists weather entries supplied by DataManager. onCreate hides the navigation bar's right button
 * and calls updateData, which shows the progress views and asks DataManager to update the weather.
 * When the update finishes, fill reads the list, sets a WeatherAdapter on the list view and hides
 * the progress views; on error the no-internet alert is posted to the UI thread. The left bar
 * button acts as back.
 */
package ch.brilenex.android.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import ch.brilenex.android.R;
import ch.brilenex.android.data.DataManager;
import ch.brilenex.android.data.DataUpdateHandler;
import ch.brilenex.android.data.WeatherAdapter;
import ch.brilenex.android.data.entities.Weather;
import ch.brilenex.android.view.NavigationBarView;

import java.util.List;

public class WeatherActivity extends FlurryActivity implements NavigationBarView.NavigationBarInterface {
  private static final String TAG = "WeatherActivity";

  private NavigationBarView mNavigationbar;

  private ListView mListView;

  private List<Weather> mElements;

  /*
   * (non-Javadoc)
   * 
   * @see android.app.Activity#onCreate(android.os.Bundle)
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.weather);
    mNavigationbar = (NavigationBarView) findViewById(R.id.navigationbar);
    mNavigationbar.setRightButtonVisibility(View.INVISIBLE);

    mListView = (ListView) findViewById(R.id.weather_list);

    // The only call to updateData, so the screen always starts with a non-forced update.
    updateData(false);
  }

  private void updateData(boolean force) {
    showProgress();
    DataManager.getInstance().updateWeather(new DataUpdateHandler() {

      @Override
      public void onUpdateError() {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            noInternetAlert();
          }
        });
      }

      @Override
      public void onStartUpdate() {
      }
      @Override
      public void onFinishUpdate() {
        // fill sets the adapter and hides the progress views; on the error path hideProgress is
        // never called, so the progress views stay visible behind the alert.
        fill();
      }
    }, force);
  }

  private void fill() {
    // The list is kept in mElements and passed to the adapter.
    mElements = DataManager.getInstance().getWeather();
    mListView.setAdapter(new WeatherAdapter(this, mElements));
    hideProgress();
  }

  public void showProgress() {
    // The progress bar and its surrounding view are always switched together; hideProgress sets
    // both to GONE.
    findViewById(R.id.weather_progressbar).setVisibility(View.VISIBLE);
    findViewById(R.id.weather_progressview).setVisibility(View.VISIBLE);
  }

  private void hideProgress() {
    findViewById(R.id.weather_progressbar).setVisibility(View.GONE);
    findViewById(R.id.weather_progressview).setVisibility(View.GONE);
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * ch.brilenex.android.view.NavigationBarView.NavigationBarInterface#onLeftNavigationBarButtonClick
   * (android.view.View)
   */
  @Override
  public void onLeftNavigationBarButtonClick(View v) {
    // The left bar button behaves like the system back key.
    onBackPressed();
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * ch.brilenex.android.view.NavigationBarView.NavigationBarInterface#onRightNavigationBarButtonClick
   * (android.view.View)
   */
  @Override
  public void onRightNavigationBarButtonClick(View v) {
  }

  @Override
  protected String flurryDescripton() {
    return getString(R.string.flurry_dashboard_weather);
  }
}
