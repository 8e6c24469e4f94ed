/*
 * Shows an animated image carousel and a start dialog while the data settings refresh, then
 * presents the push message named in the launching intent. onCreate starts both animations, shows
 * the non-cancelable start dialog, sets mActive and asks DataManager to update the settings, and
 * either callback clears the flag. A background thread polls every 100 ms until mActive is false
 * and at least 2000 ms have passed, then runs initData on the UI thread. initData loads the push
 * file and, for event pushes, first refreshes the events. It then stops the animations, dismisses
 * the start dialog and hands the data to showDetailDialog, which picks the dialog's action button
 * from the push type.
 */
package ch.brilenex.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import ch.brilenex.android.BrilenexApplication;
import ch.brilenex.android.R;
import ch.brilenex.android.activity.detail.DetailActivity;
import ch.brilenex.android.data.DataManager;
import ch.brilenex.android.data.DataUpdateHandler;
import ch.brilenex.android.data.entities.Event;
import ch.brilenex.android.view.NavigationBarView;

public class PushWelcomeActivity extends FlurryActivity {
  /**
   * Key under which the launching intent carries the push bundle; initData looks for a "file"
   * entry inside it.
   */
  public static final String EXTRA_PUSH_BUNDLE = "EXTRA_PUSH_BUNDLE";

  private static final String TAG = "PushWelcomeActivity";

  private NavigationBarView mNavigationBar;

  private ImageView mPushImage;
  
  private ImageView mPushImage2;

  /**
   * Read by the polling thread in onCreate and cleared from the settings update callbacks, so it
   * is volatile and written under the activity lock.
   */
  private volatile boolean mActive;

  /**
   * Poll step and minimum carousel time in milliseconds; with 100 and 2000 the wait loop sleeps at
   * least 20 times.
   */
  private static final int SLEEP_INTERVAL = 100;

  private static final int CARUSEL_DURATION = 2000;

  /**
   * Kept so that the callbacks in initData can dismiss it once the push content is ready.
   */
  private AlertDialog mBeginAlert;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.push_carousel);

    mNavigationBar = (NavigationBarView) findViewById(R.id.navigationbar);
    // Both bar buttons are hidden so the navigation bar offers no actions while the carousel runs.
    mNavigationBar.setRightButtonVisibility(View.INVISIBLE);
    mNavigationBar.setLeftButtonVisibility(View.INVISIBLE);

    mPushImage = (ImageView) findViewById(R.id.push_carousel_image);
    // The two images animate at the same time with separate animations; initData removes both with
    // setAnimation(null) once the push content is ready.
    Animation pushAnimation = AnimationUtils.loadAnimation(this, R.anim.push_anim);
    mPushImage.startAnimation(pushAnimation);
    
    mPushImage2 = (ImageView) findViewById(R.id.push_carousel_image_second);
    Animation pushAnimation2 = AnimationUtils.loadAnimation(this, R.anim.push_anim2);
    mPushImage2.startAnimation(pushAnimation2);

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(R.string.push_begin_message);
    builder.setTitle(R.string.push_begin_title);
    // Not cancelable, so only its own button or a dismiss from initData's callbacks closes it.
    builder.setCancelable(false);
    builder.setPositiveButton(R.string.push_begin_button, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
      }
    });

    mBeginAlert = builder.create();
    mBeginAlert.show();

    mActive = true;// cleared once the settings update has finished or failed
    // onUpdateError and onFinishUpdate both clear mActive, so the wait below ends whether the
    // update succeeds or fails; onStartUpdate does nothing.
    DataManager.getInstance().updateDataSettings(new DataUpdateHandler() {
      @Override
      public void onUpdateError() {
        synchronized (PushWelcomeActivity.this) {
          mActive = false;
        }
      }

      @Override
      public void onStartUpdate() {
      }
      @Override
      public void onFinishUpdate() {
        synchronized (PushWelcomeActivity.this) {
          mActive = false;
        }
      }
    });

    // Wait in a background thread until the update is done and the carousel has run for its minimum time
    new Thread(new Runnable() {
      public void run() {
        try {
          int waited = 0;
          // Keeps waiting while the update runs or less than 2000 ms have passed. If the update
          // ends after 500 ms, the loop still runs to 2000 ms; if it ends after 3500 ms, the loop
          // exits at the first check after mActive is cleared.
          while (mActive || waited < CARUSEL_DURATION) {
            Thread.sleep(SLEEP_INTERVAL);
            waited += SLEEP_INTERVAL;
          }
        } catch (InterruptedException e) {
        } finally {
          // Placed in finally so that an interrupted sleep still leads to initData, which is
          // posted to the UI thread because it touches views and dialogs.
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              initData();
            }
          });
        }
      }
    }).start();
  }

  private void initData() {
    // Without the bundle or its "file" key nothing further happens: the animations keep running
    // and the start dialog stays until its button is pressed.
    Bundle pushExtras = this.getIntent().getBundleExtra(EXTRA_PUSH_BUNDLE);
    if (pushExtras != null && pushExtras.containsKey("file")) {
      DataManager.getInstance().getPushFile(pushExtras.getString("file"), new DataManager.PushFileHandler() {
        @Override
        public void pushFileLoaded(final DataManager.PushFileHandler.PushFileData data) {
          // A null result is ignored, which leaves the carousel in the same state as a missing
          // file key.
          if (data != null) {
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                // if we have an event we have to reload the eventdata
                // first,
                // to have the correct events ready
                if (data.type.equals("Type_Event")) {
                  // force a event data update to ensure the available
                  // of the pushed event
                  DataManager.getInstance().updateEvents(new DataUpdateHandler() {
                    @Override
                    public void onUpdateError() {
                      // On an event refresh error the animations stop and the start dialog closes,
                      // but the no-internet alert is shown instead of the push dialog.
                      mPushImage.setAnimation(null);
                      mPushImage2.setAnimation(null);
                      mBeginAlert.dismiss();
                      noInternetAlert();
                    }

                    @Override
                    public void onStartUpdate() {
                    }

                    @Override
                    public void onFinishUpdate() {
                      mPushImage.setAnimation(null);
                      mPushImage2.setAnimation(null);
                      mBeginAlert.dismiss();
                      showDetailDialog(data);
                    }
                  }, true);
                } else {
                  // Pushes of any type other than "Type_Event" skip the event refresh and show
                  // their dialog at once.
                  mPushImage.setAnimation(null);
                  mPushImage2.setAnimation(null);
                  mBeginAlert.dismiss();
                  showDetailDialog(data);
                }
              }
            });
          }
        }
      });
    }
  }

  /**
   * Builds the push dialog: the message, a cancel button that closes the activity, an optional
   * background image, and a positive button chosen by exact match on the type string. URL, phone
   * and email types hand the target to ACTION_VIEW, ACTION_DIAL and ACTION_SENDTO; event types
   * open DetailActivity. "Type_Plain" and any unknown type get no positive button, leaving only
   * cancel.
   */
  private void showDetailDialog(final DataManager.PushFileHandler.PushFileData pushFile) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.push_begin_title);
    builder.setMessage(pushFile.message);
    builder.setCancelable(false);
    builder.setNegativeButton(R.string.push_detail_cancel, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
        finish();
      }
    });

    // The background arrives as Base64 text, decoded to bytes and then to a bitmap for the screen
    // behind the dialog; a null or empty string leaves the background unchanged.
    if (pushFile.bgimage_data != null && pushFile.bgimage_data.length() > 0) {
      byte[] data = Base64.decode(pushFile.bgimage_data, Base64.DEFAULT);
      Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length);
      ((ImageView) findViewById(R.id.push_background_image)).setImageBitmap(b);
    }

    if (pushFile.type.equals("Type_URL")) {
      builder.setPositiveButton(R.string.push_detail_type_url, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          String uri = pushFile.target;
          // Each positive action starts its intent, then dismisses the dialog and finishes, so the
          // push screen is removed after any choice.
          startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
          dialog.dismiss();
          finish();
        }
      });
    } else if (pushFile.type.equals("Type_Event")) {
      builder.setPositiveButton(R.string.push_detail_type_event, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          // Looks up the event by the push target, which the earlier forced event refresh in
          // initData is meant to have loaded.
          Event event = DataManager.getInstance().getSingleEvent(pushFile.target);
          Intent i = new Intent(BrilenexApplication.getContext(), DetailActivity.class);
          i.putExtra("detData", event);
          // The intent is started from the application context, which is not an activity, so
          // Android requires FLAG_ACTIVITY_NEW_TASK here.
          i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          BrilenexApplication.getContext().startActivity(i);
          dialog.dismiss();
          finish();
        }
      });
    } else if (pushFile.type.equals("Type_Phone")) {
      builder.setPositiveButton(R.string.push_detail_type_phone, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          String uri = pushFile.target;
          startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(uri)));
          dialog.dismiss();
          finish();
        }
      });
    } else if (pushFile.type.equals("Type_Email")) {
      builder.setPositiveButton(R.string.push_detail_type_email, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          String uri = pushFile.target;
          startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(uri)));
          dialog.dismiss();
          finish();
        }
      });
    } else if (pushFile.type.equals("Type_Plain")) {

    }

    AlertDialog alert = builder.create();
    alert.show();
  }

  @Override
  protected String flurryDescripton() {
    // Fixed name this screen reports through flurryDescripton, unlike the other screens that read
    // it from resources.
    return "Push Karussell";
  }

  /**
   * These lifecycle, finish and touch overrides only delegate to the superclass and add no
   * behaviour.
   */
  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  @Override
  public void finish() {
    super.finish();
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    return super.onTouchEvent(event);
  }
}
