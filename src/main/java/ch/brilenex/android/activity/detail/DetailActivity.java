/*
 * Shows one DetailViewItem, passed serialized in the intent under DETAIL_DATA, as a detail screen.
 * onCreate tests each field with isValid and only then calls the matching private setter, which
 * fills and reveals its view. The map area shows a pin at the item's location, a route that
 * setKmlUrl fetches through the DataManager singleton and loadMapWithOverlay draws once the update
 * finishes, or both. Facebook sharing restores a saved session from preferences, authorizes if
 * needed and then opens a feed dialog, and onActivityResult forwards results so that authorization
 * can complete.
 */
package ch.brilenex.android.activity.detail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.Display;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.brilenex.android.R;
import ch.brilenex.android.data.DataManager;
import ch.brilenex.android.data.DataUpdateHandler;
import ch.brilenex.android.data.BrilenexItemizedOverlay;
import ch.brilenex.android.data.BrilenexLocationOverlay;
import ch.brilenex.android.data.interfaces.DetailViewItem;
import ch.brilenex.android.view.NavigationBarView;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.flurry.android.FlurryAgent;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.garrelia.library.image.ImageDownloader;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

@SuppressLint("ResourceAsColor")
public class DetailActivity extends MapActivity implements
		NavigationBarView.NavigationBarInterface {

	private static final String TAG = "DetailActivity";
	/**
	 * Intent extra key for the Serializable item; onCreate casts it back, so the extra must
	 * implement DetailViewItem.
	 */
	public static final String DETAIL_DATA = "detData";

	private NavigationBarView mNavigationbar;
	private ImageDownloader mImageDownloader;
	/**
	 * Null when the extra is absent, in which case onCreate sets nothing and the layout keeps its
	 * defaults.
	 */
	private DetailViewItem data;

	/**
	 * Built anew by initFacebook on each tap of the Facebook button, replacing any earlier
	 * instance.
	 */
	private Facebook mFacebook;

	// ******************** ANDROID
	// ****************************************************************
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.mImageDownloader = new ImageDownloader();
		this.data = (DetailViewItem) this.getIntent().getSerializableExtra(
				DETAIL_DATA);
		// The layout must be inflated before any findViewById; each setter looks its views up
		// again rather than keeping them in fields.
		this.setContentView(R.layout.detail_view_layout);
		this.mNavigationbar = (NavigationBarView) this
				.findViewById(R.id.navigationbar);
		// Hidden by default; only the webcam branch of setTitleImage gives it a refresh icon,
		// handled in onRightNavigationBarButtonClick.
		this.mNavigationbar.setRightButtonVisibility(View.GONE);

		if (this.data != null) {
			if (this.isValid(this.data.getTitle())) {
				this.setTitle(this.data.getTitle());
			}
			if (this.isValid(this.data.getTeaser())) {
				this.setDetailText(this.data.getTeaser());
			}
			// Image source priority: a valid image URL is downloaded, else the item's own Bitmap
			// is used, else the placemarker_quer drawable serves as placeholder; that last cast
			// assumes the resource loads as a BitmapDrawable.
			if (this.isValid(this.data.getImageURL())) {
				this.setTitleImage(this.data.getImageURL());
			} else if (this.data.getImage() != null) {
				this.setTitleImage(this.data.getImage());
			} else {
				Drawable d = this.getResources().getDrawable(
						R.drawable.placemarker_quer);
				this.setTitleImage(((BitmapDrawable) d).getBitmap());
			}
			if (this.data.isPin()) {
				this.setPin(this.data.getPinStatus());
			}

			// For webcams the link URL is instead handed to the zoom screen by ImageClickListener,
			// so no link button is shown.
			if (!this.data.isWebcam() && isValid(this.data.getLinkURL())) {
				this.setUrl(this.data.getLinkURL());
			}

			if (this.isValid(this.data.getAddress())) {
				this.setAddressText(this.data.getAddress());

			}
			if (this.isValid(this.data.getPhoneNumber())) {
				// Both the raw and the display form are passed; setPhoneNumber prefers the display
				// form when it is non-null.
				this.setPhoneNumber(this.data.getPhoneNumber(),
						this.data.getPhoneNumberViewable());
			}
			if (this.isValid(this.data.getSubTitle())) {
				this.setSubTitle(this.data.getSubTitle());
			}

			if (this.isValid(this.data.getKmlUrl())) {
				this.setKmlUrl(this.data.getKmlUrl());
			}

			// Only null is checked here, since a GeoPoint has no string form for isValid.
			if (this.data.getMapLocation() != null) {

				this.setMapLocation(this.data.getMapLocation(),
						this.data.getTitle());
			}

			if (this.data.hasFacebook()) {
				this.setFacebookButton();
			}

		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, this.getString(R.string.flurry_app_key));
		// The event name is a fixed prefix joined to flurryDescripton, so a subclass that
		// overrides that method reports its own event.
		FlurryAgent.onEvent("\ufffdffne " + this.flurryDescripton());
		
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Closes the Flurry session opened in onStart, keeping sessions paired with the visible
		// period of the screen.
		FlurryAgent.onEndSession(this);
	}

	protected String flurryDescripton() {
		return this.getString(R.string.flurry_detail);
	}

	/*
	 * UI SETTER
	 */

	private void setFacebookButton() {
		// The button is wired and revealed only for items whose hasFacebook is true.
		ImageButton img = (ImageButton) this
				.findViewById(R.id.map_detail_facebook);

		img.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				initFacebook();
			}
		});

		img.setVisibility(View.VISIBLE);
	}

	private void initFacebook() {
		// create facebook object
		mFacebook = new Facebook(this.getString(R.string.facebook_app_id));
		// Token and expiry live in this activity's private preferences, so a session authorized
		// once is reused on later taps and launches.
		final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		String access_token = prefs.getString("access_token", null);
		long expires = prefs.getLong("access_expires", 0);

		if (access_token != null) {
			mFacebook.setAccessToken(access_token);
		}
		// An expiry of 0 is read as unset and is not passed to the SDK.
		if (expires != 0) {
			mFacebook.setAccessExpires(expires);
		}

		// if not valid
		if (!mFacebook.isSessionValid()) {
			// start authentication
			mFacebook.authorize(this, this.getResources().getStringArray(
					R.array.facebook_permissions), new Facebook.DialogListener() {

				@Override
				public void onComplete(Bundle values) {
					// Saves the new token and expiry before sharing so the next tap can skip
					// authorization; commit writes synchronously.
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("access_token",
							mFacebook.getAccessToken());
					editor.putLong("access_expires",
							mFacebook.getAccessExpires());
					editor.commit();

					// share via facebook
					shareFacebook();
				}

				@Override
				public void onFacebookError(FacebookError e) {
				}

				@Override
				public void onError(DialogError e) {
				}

				@Override
				public void onCancel() {
				}
			});
		} else {
			// share via facebook
			this.shareFacebook();
		}
	}

	private void shareFacebook() {
		// Teaser, title and image URL are passed as they are, while the link alone falls back to a
		// fixed site when isValid rejects it.
		final Bundle parameters = new Bundle();
		parameters.putString("description", data.getTeaser());
		parameters.putString("name", data.getTitle());
		parameters.putString("picture", data.getImageURL());
		if (!this.isValid(data.getLinkURL())) {
			parameters.putString("link", "http://www.destination.example/");
		} else {
			parameters.putString("link", data.getLinkURL());
		}

		mFacebook.dialog(this, "feed", parameters, new Facebook.DialogListener() {

			@Override
			public void onFacebookError(FacebookError e) {
			}

			@Override
			public void onError(DialogError e) {
			}

			@Override
			public void onComplete(Bundle values) {
			}

			@Override
			public void onCancel() {
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Hands every activity result to the SDK so the authorize call started in initFacebook
		// receives its login result.
		mFacebook.authorizeCallback(requestCode, resultCode, data);
	}

	private boolean isValid(String string) {
		return (string != null && !string.equals("") && !string.equals("null") && !string
				.equals("http://"));
	}

	private void setMapLocation(GeoPoint mapLocation, String title) {

		MapView mapView = (MapView) this.findViewById(R.id.detail_mapview);
		mapView.setSatellite(true);
		Display display = this.getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		// Height follows screen width: a 480-pixel-wide display gives a 480 by 460 map view.
		mapView.setLayoutParams(new LinearLayout.LayoutParams(width, width - 20));
		List<Overlay> mapOverlays = mapView.getOverlays();
		Drawable drawable = this.getResources()
				.getDrawable(R.drawable.map_pin);
		BrilenexLocationOverlay itemizedoverlay = new BrilenexLocationOverlay(
				drawable, this);
		// One OverlayItem with the item title and an empty snippet, drawn with the map_pin marker.
		OverlayItem overlayitem = new OverlayItem(mapLocation, title, "");

		itemizedoverlay.addOverlay(overlayitem);
		mapOverlays.add(itemizedoverlay);
		// Centres on the pin, then applies a fixed zoom level of 16.
		mapView.getController().animateTo(mapLocation);

		mapView.getController().setZoom(16);

		mapView.setVisibility(View.VISIBLE);
	}

	private void setKmlUrl(String kmlUrl) {

		// Start and error callbacks do nothing, so a failed update draws nothing; the route is
		// drawn only from onFinishUpdate.
		DataManager.getInstance().updateKml(kmlUrl, new DataUpdateHandler() {

			@Override
			public void onUpdateError() {
			}

			@Override
			public void onStartUpdate() {
			}

			@Override
			public void onFinishUpdate() {
				loadMapWithOverlay();
			}
		}, true);

	}

	protected boolean isRouteDisplayed() {
		return false;
	}

	protected void loadMapWithOverlay() {

		// Reads the points DataManager stored during updateKml; at least one must exist, since the
		// first and last are indexed below.
		List<GeoPoint> geoPoints = DataManager.getInstance().getKml();

		MapView mapView = (MapView) this.findViewById(R.id.detail_mapview);
		mapView.setSatellite(true);
		Display display = this.getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		mapView.setLayoutParams(new LinearLayout.LayoutParams(width, width - 20));
		Drawable drawable = this.getResources()
				.getDrawable(R.drawable.map_pin);

		BrilenexItemizedOverlay itemizedoverlay = new BrilenexItemizedOverlay(
				drawable, this);

		List<Overlay> mapOverlays = mapView.getOverlays();
		itemizedoverlay.addRoute(geoPoints, true);

		mapOverlays.add(itemizedoverlay);

		int minLatitude = geoPoints.get(0).getLatitudeE6();

		int minLongitude = geoPoints.get(0).getLongitudeE6();

		int maxLatitude = geoPoints.get(geoPoints.size() - 1).getLatitudeE6();
		int maxLongitude = geoPoints.get(geoPoints.size() - 1).getLongitudeE6();

		// Centres on the midpoint of the first and last points and zooms to their span; for
		// example latitudes 46000000 and 46010000 in microdegrees give a centre of 46005000 and a
		// span of 10000, and points in between do not affect the view.
		mapView.getController().animateTo(
				new GeoPoint((maxLatitude + minLatitude) / 2,
						(maxLongitude + minLongitude) / 2));

		mapView.getController().zoomToSpan(Math.abs(maxLatitude - minLatitude),
				Math.abs(maxLongitude - minLongitude));
		mapView.setVisibility(View.VISIBLE);

	}

	private void setSubTitle(String subTitle) {
		TextView sub = (TextView) this
				.findViewById(R.id.map_detail_subtitle);
		sub.setText(subTitle);
	}

	private void setPhoneNumber(String phoneNumber, String phoneNumberViewable) {
		TextView phone = (TextView) this.findViewById(R.id.detail_phone);

		// Formats the number into the detail_phonenumber string, and Linkify then turns it into a
		// dial link.
		phone
				.setText(this.getString(
						R.string.detail_phonenumber,
						phoneNumberViewable == null ? phoneNumber
								: phoneNumberViewable));
		Linkify.addLinks(phone, Linkify.PHONE_NUMBERS);
	}

	private void setAddressText(String address) {
		TextView addr = (TextView) this.findViewById(R.id.detail_address);
		addr.setText(address);
		// Flattens the lines for the map query: A\r\nB becomes A, B.
		String s = address.replace("\r", "").replace("\n", ", ");
		Linkify.addLinks(addr, Linkify.MAP_ADDRESSES);
		final String iAddr = s;
		addr.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				// The geo URI with coordinates 0,0 and a q parameter asks a maps app to search for
				// the address text instead of a fixed point.
				i.setData(Uri.parse("geo:0,0?q=" + iAddr));
				DetailActivity.this.startActivity(i);
			}
		});
	}

	private void setTitleImage(String image_url) {
		ImageView iv = (ImageView) this
				.findViewById(R.id.map_detail_image);
		// A transparent background for downloaded images, unlike the detail_image_bg colour used
		// by the Bitmap overload.
		iv.setBackgroundColor(0);
		iv.setVisibility(View.VISIBLE);
		// The progress view goes to the downloader with the target view, whereas the Bitmap
		// overload hides it directly.
		mImageDownloader.download(image_url, iv,
				this.findViewById(R.id.progress), 0, 0);
		// icon on the right to refresh webcam

		if (data.isWebcam()) {
			mNavigationbar
					.setRightButtonImageResource(R.drawable.ic_toolbar_refresh);
			iv.setOnClickListener(new ImageClickListener());
			// showing magnifier
			findViewById(R.id.map_detail_image_magnifier).setVisibility(
					View.VISIBLE);
		}
	}

	/**
	 * Opens ZoomableImageActivity for a webcam; the zoom screen receives the link URL, not the
	 * image URL, under BUNDLE_EXTRA_IMAGEURL.
	 */
	private class ImageClickListener implements View.OnClickListener {
		public void onClick(View v) {
			Intent i = new Intent(v.getContext(), ZoomableImageActivity.class);
			i.putExtra("BUNDLE_EXTRA_IMAGEURL", data.getLinkURL());
			v.getContext().startActivity(i);
		}
	};

	private void setTitleImage(Bitmap image) {
		ImageView iv = (ImageView) this
				.findViewById(R.id.map_detail_image);
		iv.setBackgroundResource(R.color.detail_image_bg);
		iv.setVisibility(View.VISIBLE);
		iv.setImageBitmap(image);

		// The bitmap is already set, so the progress indicator is hidden straight away.
		this.findViewById(R.id.progress).setVisibility(View.GONE);
	}

	private void setUrl(final String url) {
		ImageButton img = (ImageButton) this
				.findViewById(R.id.map_detail_urlbutton);
		this.setALink(img, url);
	}

	/**
	 * Opens url with ACTION_VIEW so the system picks a handler; onCreate has already passed url
	 * through isValid.
	 */
	private void setALink(ImageButton img, final String url) {

		img.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				DetailActivity.this.startActivity(intent);

			}
		});

		img.setVisibility(View.VISIBLE);
	}

	private void setPin(DetailViewItem.PinStatus pinStatus) {
		ImageView img = (ImageView) this
				.findViewById(R.id.map_detail_pin);
		// ON and ONOFF get their own icons; any other status, null included, shows the off icon.
		if (pinStatus == DetailViewItem.PinStatus.ON) {
			img.setImageResource(R.drawable.pin_onoff_on);
		} else if (pinStatus == DetailViewItem.PinStatus.ONOFF) {
			img.setImageResource(R.drawable.pin_onoff_onoff);
		} else {
			img.setImageResource(R.drawable.pin_onoff_off);
		}
		img.setVisibility(View.VISIBLE);
	}

	private void setDetailText(String string) {
		TextView det = (TextView) this
				.findViewById(R.id.map_detail_text);
		det.setText(string);
	}

	private void setTitle(String string) {
		TextView title = (TextView) this
				.findViewById(R.id.map_detail_title);
		title.setText(string);
	}

	@Override
	public void onLeftNavigationBarButtonClick(View v) {
		// The left button acts as back.
		this.onBackPressed();
	}

	/**
	 * Reloads the title image from the same URL into the same view, serving as the webcam refresh,
	 * since only webcams give this button an icon.
	 */
	@Override
	public void onRightNavigationBarButtonClick(View v) {
		// refreshing image webcam
		mImageDownloader.download(data.getImageURL(),
				(ImageView) this.findViewById(R.id.map_detail_image), this
						.findViewById(R.id.progress), 0, 0);
	}

	/**
	 * Decodes a bitmap from a named APK asset; open throws IOException when no such asset exists.
	 */
	private Bitmap getBitmapFromAsset(String strName) throws IOException {
		AssetManager assetManager = this.getAssets();

		InputStream istr = assetManager.open(strName);
		Bitmap bitmap = BitmapFactory.decodeStream(istr);

		return bitmap;
	}

	/**
	 * True when at least one default-category activity can handle a bare Intent with the given
	 * action.
	 */
	public boolean isIntentAvailable(String action) {
		final PackageManager packageManager = this.getPackageManager();
		final Intent intent = new Intent(action);
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}

}
