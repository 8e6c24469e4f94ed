/*
 * Serves as the dashboard screen: on creation it either forwards a push notification's bundle to a
 * welcome screen or starts the splash screen for a result, then shows a table of buttons whose
 * handlers open other screens, a mail chooser or a viewer. When the splash screen returns
 * DATASETTINGNOTLOADED, a connectivity receiver is registered. Once a connected network is
 * reported while DataManager holds data settings, the receiver unregisters itself and the splash
 * screen is started again with the same request code, so the cycle can repeat. onDestroy removes
 * the receiver in case it is still registered.
 */
package ch.brilenex.android;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import ch.brilenex.android.activity.EventActivity;
import ch.brilenex.android.activity.FlurryActivity;
import ch.brilenex.android.activity.BrilenexMapActivity;
import ch.brilenex.android.activity.HotelActivity;
import ch.brilenex.android.activity.InfoActivity;
import ch.brilenex.android.activity.KidsCornerActivity;
import ch.brilenex.android.activity.NewsActivity;
import ch.brilenex.android.activity.POIActivity;
import ch.brilenex.android.activity.PushWelcomeActivity;
import ch.brilenex.android.activity.Splashscreen;
import ch.brilenex.android.activity.WeatherActivity;
import ch.brilenex.android.activity.WebcamActivity;
import ch.brilenex.android.data.DataManager;
import ch.brilenex.android.view.NavigationBarView;

import com.flurry.android.FlurryAgent;

/// <summary>
/// Main App Activity. All the bundle buttons are handle here. The navigation bar
/// used here has no left and right buttons.
/// </summary>
public class BrilenexActivity extends FlurryActivity implements NavigationBarView.NavigationBarInterface 
{
	private final static String TAG = "BrilenexActivity";
	
	/**
	 * Request code for the splash screen; onActivityResult matches on it, and reloadSplashscreen
	 * reuses it so a retry reaches the same branch.
	 */
	private final static int SPLASHSCREEN = 0;
	/**
	 * Result code from the splash screen that arms the connectivity receiver; any other result
	 * leaves the receiver off.
	 */
	public final static int DATASETTINGNOTLOADED = 8;
	
	/**
	 * Boolean extra key; when true in the launch intent, onCreate skips the splash screen
	 * entirely.
	 */
	public static final String STARTED_FROM_PUSH = "STARTED_FROM_PUSH";
	/**
	 * Key under which the push payload Bundle travels, both in the launching intent and in the
	 * intent handed to PushWelcomeActivity.
	 */
	public static final String EXTRA_PUSH_BUNDLE = "EXTRA_PUSH_BUNDLE";
	
	private NavigationBarView mNavigationBar;
	
	/**
	 * Listen to the network state if the app started without a data connexion
	 */
	private BroadcastReceiver mConnReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			
			// A null network info from the broadcast is treated the same as not connected.
			NetworkInfo activeNetInfo=intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			if (activeNetInfo != null && activeNetInfo.isConnected() 
					 && DataManager.getInstance().getDataSettings() != null)
			{
				// Unregistering before reloading keeps later connectivity broadcasts from starting
				// the splash screen again; the unregister in onDestroy then throws and is caught.
				context.unregisterReceiver(this);
				reloadSplashscreen();
			}
		}
	};
	
	/**
	 * Register the network state listener
	 */
	private void registerReceivers(){
		// Each call registers the same receiver instance, which then fires on every connectivity
		// change until it unregisters itself.
		registerReceiver(mConnReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}
	
	@Override
    public void onCreate (Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		Intent intent;		
		
		// The app was started from a push notification
		if(getIntent().getBooleanExtra(STARTED_FROM_PUSH, false))
		{
			intent = new Intent();
			intent.setClass(this, PushWelcomeActivity.class);
			// getExtras() is non-null here because the boolean extra read above was true; the push
			// bundle is passed on even if it is null.
			Bundle push_bundle = getIntent().getExtras().getBundle(EXTRA_PUSH_BUNDLE);
			intent.putExtra(BrilenexActivity.EXTRA_PUSH_BUNDLE, push_bundle);
			startActivity(intent);
		}
		// The splash screen is loaded to fetch the data
		else
		{
			intent  = new Intent();
			intent.setClass(this, Splashscreen.class);
			// Started for a result so onActivityResult can tell whether the data settings loaded.
			startActivityForResult(intent, SPLASHSCREEN);
		}
		
        setContentView(R.layout.main_table);
        
        mNavigationBar = (NavigationBarView) findViewById(R.id.navigationbar);
        // Both side buttons are hidden, which is why the two navigation bar callbacks below are
        // empty.
        mNavigationBar.setRightButtonVisibility(View.INVISIBLE);        
        mNavigationBar.setLeftButtonVisibility(View.INVISIBLE);
	}
	
    @Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data)
	{
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	// Only a splash screen result of DATASETTINGNOTLOADED arms the receiver; a normal finish
    	// leaves it unregistered.
    	if ( requestCode == SPLASHSCREEN && resultCode == DATASETTINGNOTLOADED )
    	{
    		registerReceivers();
    	}
	}
	
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// The receiver is registered only while a failed settings load waits for a connection.
    	try {
    		unregisterReceiver(mConnReceiver);
    	} catch (IllegalArgumentException e) {
    	}
    }
    
    @Override
    protected String flurryDescripton() {      	
    	return "Dashboard";
    }
    
    /**
     * Handler of the new click
     * <summary>
     * Click handler of the news button.
     * <summary>
     * @param v
     */
    public void onNewsClick (View v)
    {
    	// The click handlers build explicit intents from the clicked view's context; their public
    	// void (View) form is the one layout onClick attributes require.
    	Intent intent = new Intent (v.getContext(), NewsActivity.class);
    	v.getContext().startActivity(intent);
    }
    
    public void onWeatherClick (View v) 
    {
    	Intent intent = new Intent (v.getContext(), WeatherActivity.class);
    	v.getContext().startActivity(intent);
    }

    public void onWebcamClick (View v) 
    {
    	Intent intent = new Intent (v.getContext(), WebcamActivity.class);
    	v.getContext().startActivity(intent);
    }

    public void onWinterClick (View v) 
    {
    	// Opens the same map screen as onSummerClick, but without the flag extra that
    	// onSummerClick sets to false.
    	Intent intent = new Intent (v.getContext(), BrilenexMapActivity.class);
    	v.getContext().startActivity(intent);
    }

    public void onHotelClick (View v)
    {
    	Intent intent = new Intent (v.getContext(), HotelActivity.class);
    	v.getContext().startActivity(intent);
    }
    
    public void onEventsClick (View v) 
    {
    	Intent intent = new Intent (v.getContext(), EventActivity.class);
    	v.getContext().startActivity(intent);
    }

    public void onSummerClick (View v) 
    {
    	Intent intent = new Intent (v.getContext(), BrilenexMapActivity.class);
    	// Flag to retrieve if the map is the winter or summer one
    	intent.putExtra("tellsIfWinterOrSummerMapShouldDisplayed", false);
    	v.getContext().startActivity(intent);
    }

    public void onTipsClick (View v) 
    {
    	Intent intent = new Intent (v.getContext(), POIActivity.class);
    	v.getContext().startActivity(intent);
    }

    public void onKidsCornerClick (View v) 
    {
    	Intent intent = new Intent (v.getContext(), KidsCornerActivity.class);
    	v.getContext().startActivity(intent);

    }

    public void onFeedbackClick (View v) 
    {
    	// Log this click to Flurry
    	FlurryAgent.onEvent("\ufffdffne " + getString(R.string.flurry_dashboard_feedback));
    	
    	// Sending feedback to the manager of the app if needed
    	String subject  = String.format("Feedback %s App", getString(R.string.app_name));
    	String body     = getString(R.string.feedback_mail_body);
    	String recipent = getString(R.string.feedback_mail_recipent);

	    // ACTION_SENDTO with a bare mailto: URI offers only apps that handle mailto links; with an
	    // app name of "X" the subject becomes "Feedback X App".
	    Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
	    i.putExtra(Intent.EXTRA_EMAIL, new String[]{recipent});
	    i.putExtra(Intent.EXTRA_SUBJECT, subject);
	    i.putExtra(Intent.EXTRA_TEXT, body);
	    
	    // Sending the mail
	    try {
			startActivity(Intent.createChooser(i, getString(R.string.feedback_mail_title)));
		} 
	    catch (ActivityNotFoundException ex) 
	    {
	    	// If no activity can take the chooser intent, a short toast with the error string is
	    	// shown instead.
	    	Toast.makeText(this, getString(R.string.feedback_mail_error), Toast.LENGTH_SHORT).show();
		}
    }
    
    public void onVideoClick (View v) 
    {
    	// Log this click to Flurry
    	FlurryAgent.onEvent("\ufffdffne " + getString(R.string.flurry_dashboard_movie));
    	
    	// Opens the movie
    	Uri uri = Uri.parse( getString(R.string.video_url));  	
    	// The generic VIEW action lets the system choose an app for the URI taken from the
    	// video_url string resource.
    	startActivity( new Intent("android.intent.action.VIEW", uri));
    }

	/**
	 * Required by NavigationBarInterface; left empty because both side buttons are hidden in
	 * onCreate.
	 */
	@Override
	public void onLeftNavigationBarButtonClick(View view) {
	}

	@Override
	public void onRightNavigationBarButtonClick(View view) {
	}

	public void onInfoClick(View v) {
		Intent intent = new Intent (v.getContext(), InfoActivity.class);
    	v.getContext().startActivity(intent);

	}
	/**
	 * Reload the splashscreen activity if needed
	 */
	protected void reloadSplashscreen() {
		// Reuses the SPLASHSCREEN request code so the result is checked again and another failed
		// load can re-arm the receiver.
		Intent intent  = new Intent();
		intent.setClass(this, Splashscreen.class);
		startActivityForResult(intent, SPLASHSCREEN);
	}

	/**
	 * Open the mobile version of he website
	 * @param v the view clicked
	 */
	public void onMobileWebsiteClick(View v)
    {
		// ACTION_VIEW on an http URI hands the address to whichever browser the system picks.
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
		intent.setData(Uri.parse("http://www.tourism-portal.example"));
    	startActivity(intent);
    }
}
