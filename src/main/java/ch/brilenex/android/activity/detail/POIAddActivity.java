/*
 * Collects a new point of interest from the user: a camera photo, an email, a place name and a
 * description, plus the latest location that DataManager reports to a registered listener. On
 * upload it first checks that all three text fields are non-empty and that a photo exists. It then
 * packs everything into an ordered map, turns that map into plist XML and posts it from a
 * background task. If the check fails it shows an error dialog instead. The location listener is
 * registered in onCreate and unregistered in onDestroy, and the location itself is optional, with
 * both coordinates falling back to 0.
 */
package ch.brilenex.android.activity.detail;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import ch.brilenex.android.R;
import ch.brilenex.android.activity.FlurryActivity;
import ch.brilenex.android.data.DataManager;
import ch.brilenex.android.view.NavigationBarView;

import com.garrelia.library.data.plist.Plist;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class POIAddActivity extends FlurryActivity implements NavigationBarView.NavigationBarInterface
{
    /**
     * Request code passed to the camera intent; onActivityResult only accepts a returning result
     * that carries this code.
     */
    private static final int TAKE_PICTURE = 1;
    private static final String TAG = "POIAddActivity";
    
    private NavigationBarView mNavigationbar;
    
    /**
     * Bitmap returned by the camera; it stays null until a capture succeeds, and uploadPOI refuses
     * to send without it.
     */
    private Bitmap mUserImage;
    
    /**
     * Last location pushed by the listener; while it is still null, uploadPOI sends 0 for both
     * latitude and longitude.
     */
    private Location mUserLocation;
    
    /**
     * Called by DataManager after registration; it updates the coordinate label and keeps the
     * location for the next upload.
     */
    private DataManager.LocationUpdateListener mLocationUpdateListener = new DataManager.LocationUpdateListener()
    {
        @Override
        public void onLocationUpdated(Location location)
        {
            TextView tv = (TextView)findViewById(R.id.poi_add_position_coordinates);
            
            // Rounds to two decimals with the default locale, e.g. latitude 46.5678 and longitude
            // 7.1234 display as "46.57 / 7.12".
            tv.setText(String.format("%1.2f / %1.2f", location.getLatitude(), location.getLongitude()));
            
            mUserLocation = location;
        }
        
    };
    
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.poi_add);
        
        mNavigationbar = (NavigationBarView)findViewById(R.id.navigationbar);
        mNavigationbar.setRightButtonVisibility(View.INVISIBLE);
        mNavigationbar.setLeftButtonVisibility(View.VISIBLE);
        mNavigationbar.setLeftButtonText(getString(R.string.poi_add_back));
        
        View button = findViewById(R.id.poi_add_image);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                takePicture();
            }
        });
        
        TextView tv = (TextView)findViewById(R.id.poi_add_position_coordinates);
        // Cleared so the label stays blank until the first location update arrives.
        tv.setText("");
        
        DataManager.getInstance().registerLocationUpdateListener(mLocationUpdateListener);
        
        findViewById(R.id.poi_add_upload).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
               uploadPOI();
            }
        });
        
    }
    
    /**
     * Reads the three text fields at click time, so whatever the user typed last is what gets
     * sent.
     */
    private void uploadPOI()
    {
        String email = ((TextView)findViewById(R.id.poi_add_email)).getText().toString();
        String location = ((TextView)findViewById(R.id.poi_add_location)).getText().toString();
        String description = ((TextView)findViewById(R.id.poi_add_description)).getText().toString();
        
        // Only the length is checked and nothing is trimmed, so a single space counts as valid
        // input.
        if (email.length() >= 1 && location.length() >= 1 && description.length() >= 1 && mUserImage != null)
        {
            // LinkedHashMap keeps insertion order, so iteration over the keys follows the order of
            // the put calls below.
            Map<String, Object> newPOI = new LinkedHashMap<String, Object>();
            
            // -- Filling the plist map with inputs
            
            newPOI.put("description", description);
            newPOI.put("email", email);
            newPOI.put("id", "NEW");
            Map<String, Object> imageInfo = new LinkedHashMap<String, Object>();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Compresses to JPEG at quality 95 in memory; the bytes go under "data" next to the
            // bitmap's pixel height and width.
            mUserImage.compress(Bitmap.CompressFormat.JPEG, 95, stream);
            byte[] byteArray = stream.toByteArray();
            imageInfo.put("data", byteArray);
            imageInfo.put("height", mUserImage.getHeight());
            imageInfo.put("width", mUserImage.getWidth());
            newPOI.put("image", imageInfo);
            // The double coordinates are narrowed to float, and 0f is used when no location update
            // has arrived yet.
            newPOI.put("lat", mUserLocation != null ? (float)mUserLocation.getLatitude() : 0f);
            newPOI.put("long", mUserLocation != null ? (float)mUserLocation.getLongitude() : 0f);
            // The text of the location field is sent under the key "name", not "location".
            newPOI.put("name", location);
            
            String plist = Plist.toXml(newPOI);
            
            // The request runs on a background thread, so this method returns at once and the task
            // reports the result.
            new UploadPOI().execute(plist);
        }
        else
        {
            // Shown when any field is empty or no photo has been taken yet; nothing is sent in
            // that case.
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(getString(R.string.poi_add_input_error_title));
            dialog.setMessage(getString(R.string.poi_add_input_error));
            dialog.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                    
                }
            });
            dialog.show();

        }
        
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Unregisters so that DataManager no longer calls a listener that looks up views of this
        // destroyed activity.
        DataManager.getInstance().unregisterLocationUpdateListener(mLocationUpdateListener);
    }

    private void takePicture()
    {
        // Without an output URI extra, the camera returns only a small bitmap in the "data" extra,
        // which onActivityResult reads.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(intent, TAKE_PICTURE);
        
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Cancelled captures and other request codes are ignored, so the previous photo is kept.
        if (requestCode == TAKE_PICTURE && resultCode == Activity.RESULT_OK)
        {
            Bundle extras = data.getExtras();
            // If the result carries no bitmap, mUserImage becomes null and uploads are refused
            // until another picture arrives.
            mUserImage = (Bitmap)extras.get("data");

            if (mUserImage != null)
            {
                ImageView iv = (ImageView)findViewById(R.id.poi_add_image_content);
                iv.setImageBitmap(mUserImage);
                iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }
        }
    }
    
    /**
     * Posts the plist string passed as the first parameter. The spinner is shown on the UI thread
     * before the request and dismissed after it, with an alert when the post did not succeed.
     */
    private class UploadPOI extends AsyncTask<String, Void, Void>
    {
        private ProgressDialog mSpinner;
        /**
         * Defaults to false and becomes true only for a response status below 300; a thrown
         * exception leaves it false, so onPostExecute shows the error alert.
         */
        private boolean mSent;
        
        @Override
        protected Void doInBackground(String... params)
        {
            // With no parameter, no request is made and mSent stays false.
            if (params.length >= 1)
            {
                String plist = params[0];
                HttpClient httpclient = new DefaultHttpClient();
                
                // The target URL comes from DataManager's data settings rather than being fixed in
                // this class.
                String url = DataManager.getInstance().getDataSettings().getURLForXML(DataManager.DataSettings.URLXML.URLPoiUpload);
                
                HttpPost httppost = new HttpPost(url);
                try
                {
                    // The plist XML is sent as the raw request body, encoded as UTF-8.
                    httppost.setEntity(new StringEntity(plist, "UTF-8"));
                    
                    httppost.setHeader("Content-Type", "application/x-www-form-urlencoded");
                    httppost.setHeader("User-Agent", "iBrilenex/3.0 Android");
                    httppost.setHeader("Accept", "*/*");
                    httppost.setHeader("Accept-Language", "de-de");
                    httppost.setHeader("Accept-Encoding", "gzip, deflate");
                    
                    // Execute HTTP Post Request
                    mSent = httpclient.execute(httppost).getStatusLine().getStatusCode() < 300;
                }
                catch (ClientProtocolException e)
                {
                }
                catch (IOException e)
                {
                }
                finally
                {
                    // Runs in finally, so the client's connections are released whether the
                    // request completed or threw.
                    httpclient.getConnectionManager().shutdown();
                }
            }
            return null;
        }
        
        protected void onPreExecute()
        {
            // Runs on the UI thread before doInBackground starts, so the spinner is already
            // visible during the post.
            mSpinner = new ProgressDialog(POIAddActivity.this);
            mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mSpinner.setMessage(getString(R.string.poi_add_uploading));
            mSpinner.show();
            super.onPreExecute();
        };
        
        protected void onPostExecute(Void result)
        {
            // The spinner is dismissed before any error alert, so the two dialogs never stack.
            mSpinner.dismiss();
            if (!mSent)
            {
                new AlertDialog.Builder(POIAddActivity.this).setMessage(R.string.poi_add_upload_error)
                        .setPositiveButton(R.string.ok, null).show();
            }
            super.onPostExecute(result);
        };
    }

    @Override
    public void onLeftNavigationBarButtonClick(View v)
    {
        // The left button labelled "back" only performs normal back navigation and does not upload
        // anything.
        onBackPressed();
        
    }

    @Override
    public void onRightNavigationBarButtonClick(View v)
    {
    }

    @Override
    protected String flurryDescripton()
    {
       return getString(R.string.flurry_tips_add);
    }
    
    
}
