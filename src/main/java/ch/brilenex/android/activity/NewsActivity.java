/*
 * Shows two panes in a flipper: a news list fetched through the data manager, and a web view that
 * renders a bundled HTML asset with an embedded plugin frame. updateData sets mUpdating, shows the
 * progress views and asks the data manager for news. Success calls fill, which binds the list and
 * clears the flag; failure only hides the progress and shows the alert. The web view is rebuilt on
 * every window focus change, so the frame height can use the flipper's current size.
 */
package ch.brilenex.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ViewFlipper;

import ch.brilenex.android.R;
import ch.brilenex.android.activity.detail.DetailActivity;
import ch.brilenex.android.data.DataManager;
import ch.brilenex.android.data.DataUpdateHandler;
import ch.brilenex.android.data.ImageListAdapter;
import ch.brilenex.android.data.interfaces.DetailViewItem;
import ch.brilenex.android.view.NavigationBarView;
import ch.brilenex.android.view.ToolBarView;

import com.garrelia.library.GarreliaApp;

import java.io.Serializable;
import java.util.List;

public class NewsActivity extends FlurryActivity implements NavigationBarView.NavigationBarInterface {

	private static final String TAG = "NewsActivity";
	private ListView mListView;
	private WebView mWebView;
	private ToolBarView mToolbar;
	private ViewFlipper mFlipper;
	private NavigationBarView mNavigationBar;
	/**
	 * Set while a news request is running; the refresh button does nothing until it is cleared.
	 */
	protected boolean mUpdating;
	private List<? extends DetailViewItem> mElements;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news);

		mFlipper = (ViewFlipper) findViewById(R.id.news_flipper);
		mWebView = (WebView) findViewById(R.id.news_webview);
		mListView = (ListView) findViewById(R.id.news_listview);

		mToolbar = (ToolBarView) findViewById(R.id.toolbar);
		mToolbar.setLeftSegmentText(getString(R.string.news_left_segment_text));
		mToolbar.setRightSegmentText(getString(R.string.news_right_segment_text));

		// The left segment steps the flipper forward and the right steps it back.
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
		
		// The right segment starts selected and the toolbar's right button is hidden, leaving the
		// left button for refresh.
		mToolbar.setSelectedSegmentButton(ToolBarView.SEGMENT_RIGHT);
		mToolbar.setRightButtonVisibility(View.INVISIBLE);
		
		mToolbar.setLeftButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!mUpdating) {
					updateData(true);
				}
			}
		});

		mNavigationBar = (NavigationBarView) findViewById(R.id.navigationbar);
		mNavigationBar.setRightButtonVisibility(View.INVISIBLE);

		// Unforced load; the data manager decides whether to fetch.
		updateData(false);

		initListView();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Runs whenever focus is gained or lost, so the page is rebuilt and reloaded each time. If
		// the flipper has not been measured, its height is 0, which initWebView replaces with its
		// minimum.
		initWebView();
	};

	private void updateData(boolean forceUpdate) {
		mUpdating = true;
		showProgress();
		
		DataManager.getInstance().updateNews(new DataUpdateHandler() {
			@Override
			public void onStartUpdate() {
				
			}
			
			@Override
			public void onFinishUpdate() {
				// No worker thread is started here; fill is called straight from the callback.
				fill();
			}
			
			@Override
			public void onUpdateError() {
				// On failure the list is left as it was; only the progress views, the flag and the
				// alert change, on the UI thread.
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						hideProgress();
						mUpdating = false;
						noInternetAlert();
					}
				});
			}
		}, forceUpdate);
	}

	private void initWebView() {
		// The asset's literal $IFRAME_SRC text is replaced by the frame URL; replace swaps every
		// occurrence and leaves the HTML unchanged if the placeholder is absent.
		String displayHtml = GarreliaApp.readAsset("fbnewsfeed.html");

		// The height parameter is the flipper height with a floor of 370: a 250-pixel flipper
		// gives 370, a 600-pixel one gives 600.
		String fburl = "https://www.facebook.com/plugins/likebox.php?href=https%3A%2F%2Fwww.facebook.com%2Fpages%2FExample-Page%2F000000000000&width=318&colorscheme=light&show_faces=false&border_color&stream=true&header=false&height=" + Math.max(mFlipper.getHeight(), 370) + "&appId=YOUR_FACEBOOK_APP_ID";
		displayHtml = displayHtml.replace("$IFRAME_SRC", fburl);

		// JavaScript is enabled before loading so scripts in the page and its frame can run.
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new BrilenexWebViewClient());
		// With the asset folder as base URL, relative references in the HTML resolve to bundled
		// assets.
		mWebView.loadDataWithBaseURL("file:///android_asset/", displayHtml, "text/html", "utf-8", null);
	}

	private void initListView() {
		if(mElements == null) {
		}
	}

	private void fill() {
		mElements = DataManager.getInstance().getNews();
		// mElements is kept so the click listener maps a tapped position to the same list the
		// adapter shows.
		mListView.setAdapter(new ImageListAdapter(NewsActivity.this, mElements));
		hideProgress();
		mUpdating = false;

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent i = new Intent(NewsActivity.this, DetailActivity.class);
				// The entry is cast to Serializable and passed under the detData key.
				i.putExtra("detData", (Serializable) mElements.get(position));
				startActivity(i);
			}
		});
	}

	public void showProgress() {
		// The progress bar and the news_progressview are always shown and hidden together.
		findViewById(R.id.news_progressbar).setVisibility(View.VISIBLE);
		findViewById(R.id.news_progressview).setVisibility(View.VISIBLE);
	}

	private void hideProgress() {
		findViewById(R.id.news_progressbar).setVisibility(View.GONE);
		findViewById(R.id.news_progressview).setVisibility(View.GONE);
	}

	/**
	 * Returns true from shouldOverrideUrlLoading without doing anything else, so link navigations
	 * inside the page are not loaded in this view.
	 */
	private class BrilenexWebViewClient extends WebViewClient {
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return true;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		};
	}

	@Override
	public void onLeftNavigationBarButtonClick(View v) {
		onBackPressed();
	}

	/**
	 * The right navigation button is hidden in onCreate, so this handler has no action.
	 */
	@Override
	public void onRightNavigationBarButtonClick(View v) {
	}

	@Override
	protected String flurryDescripton() {
		// Description string handed to the base class.
		return getString(R.string.flurry_dashboard_news);
	}
}
