/*
 * Shows a full-screen splash image while DataManager refreshes the data settings, then closes
 * itself. onCreate sets mActive and starts the update before building the view, and a background
 * thread polls every 100 ms until mActive turns false and then calls finish. onFinishUpdate clears
 * the flag, with a toast when no network is active, and onStop clears it as well. On an update
 * error, if the screen is still active, an alert is shown whose button returns
 * DATASETTINGNOTLOADED as the result and finishes.
 */
package ch.brilenex.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import ch.brilenex.android.BrilenexActivity;
import ch.brilenex.android.R;
import ch.brilenex.android.data.DataManager;
import ch.brilenex.android.data.DataUpdateHandler;

/**
 * Responsible for displaying the splash screen and loading the data
 * 
 */
public class Splashscreen extends Activity {
  /** Whether the splash screen is still waiting for the data update */
  private volatile boolean mActive;

  /** Splash screen length */
  private static final int SPLASH_DURATION = 2000;

  /** Sleep interval milliseconds */
  private static final int SLEEP_INTERVAL = 100;

  private static final String TAG = "Splashscreen";
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Set before initData starts the update, so a callback that clears the flag early cannot be
    // overwritten afterwards.
    mActive = true;
    initData();

    ImageView iv = new ImageView(this);
    iv.setImageResource(R.drawable.splashscreen);
    iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
    lp.gravity = Gravity.CENTER;
    setContentView(iv, lp);

    // Wait in a background thread until the data update is done, then close the splash screen
    new Thread(new Runnable() {
      public void run() {
        int waited = 0;
        try {
          // Only mActive ends this loop, so the splash closes as soon as the update finishes or
          // the activity stops. After an error the flag stays true and the thread keeps polling
          // until the alert's button finishes the activity or onStop runs.
          while (mActive) {
            Thread.sleep(SLEEP_INTERVAL);
            waited += SLEEP_INTERVAL;
          }
        } catch (InterruptedException e) {
        } finally {
          // In finally, so an interrupted sleep also closes the splash; finish is called from this
          // background thread.
          finish();
        }
      }
    }).start();
  }

  @Override
  protected void onStop() {
    // Clearing the flag here ends the polling loop and keeps onUpdateError from showing its alert
    // once the screen has stopped.
    mActive = false;
    super.onStop();
  }

  private void initData() {
    DataManager.getInstance().updateDataSettings(new DataUpdateHandler() {
      @Override
      public void onUpdateError() {
        if (mActive) {
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              noInternetAlert();
            }
          });
        }
      }

      @Override
      public void onStartUpdate() {
      }
      @Override
      public void onFinishUpdate() {
        // Checked after the update has finished, so the user gets a toast when no network is
        // active even though the update reported success.
        if (!isOnline()) {
          Toast.makeText(Splashscreen.this, R.string.no_internet_connection, Toast.LENGTH_LONG).show();
        }
        synchronized (Splashscreen.this) {
          mActive = false;
        }
      }
    });
  }

  public void noInternetAlert() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(R.string.no_main_file_and_internet).setCancelable(false)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            // The result code tells the calling activity that the data settings could not be
            // loaded.
            setResult(BrilenexActivity.DATASETTINGNOTLOADED);
            finish();
          }
        });
    AlertDialog alert = builder.create();
    alert.show();
  }

  public boolean isOnline() {
    ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
    // Returns false when there is no active network; otherwise it reports whether that network is
    // connected or connecting.
    return cm.getActiveNetworkInfo() == null ? false : cm.getActiveNetworkInfo().isConnectedOrConnecting();
  }
}
