/*
 * Screen that loads the configured info URL into its WebView once, on creation. The navigation
 * bar's left button goes back, and the right one is hidden and does nothing.
 */
package ch.brilenex.android.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import ch.brilenex.android.R;
import ch.brilenex.android.view.NavigationBarView;

/**
 * Shows the info page of info_url in a WebView, with back on the left of the navigation bar.
 */
public class InfoActivity extends FlurryActivity implements NavigationBarView.NavigationBarInterface {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info_detail);

		NavigationBarView navigationBar = (NavigationBarView) findViewById(R.id.navigationbar);
		// INVISIBLE hides the button but keeps its space in the bar, and
		// onRightNavigationBarButtonClick stays empty.
		navigationBar.setRightButtonVisibility(View.INVISIBLE);

		WebView webView = (WebView) findViewById(R.id.info_webview);
		webView.loadUrl(getString(R.string.info_url));
	}

	@Override
	public void onLeftNavigationBarButtonClick(View v) {
		onBackPressed();
	}

	@Override
	public void onRightNavigationBarButtonClick(View v) {
	}

	@Override
	protected String flurryDescripton() {
		// The label that FlurryActivity logs when this screen starts.
		return getString(R.string.flurry_dashboard_info);
	}
}
