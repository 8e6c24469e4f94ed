/*
 * Shows, in a zoomable view, an image whose URL arrives in an intent extra. While AsyncFileCache
 * loads the file, a centred spinner is shown. The loaded file is then decoded and the content is
 * swapped to the zoom view, with a maximum zoom taken from the ratio of image width to screen
 * width. The activity finishes when the URL is missing or the file cannot be decoded.
 */
package ch.brilenex.android.activity.detail;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.garrelia.library.data.transfer.AsyncFileCache;
import com.garrelia.library.data.transfer.AsyncFileCacheHandler;
import com.garrelia.library.image.ZoomableImageView;

import java.io.File;

public class ZoomableImageActivity extends Activity
{
    public static final String BUNDLE_DRAWABLE = "DRAWABLE";
    public static final String BUNDLE_EXTRA_IMAGEURL = "BUNDLE_EXTRA_IMAGEURL";
    private static final String TAG = "ZoomableImageActivity";
    
    private ZoomableImageView mZiv;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        mZiv = new ZoomableImageView(this);
        
        ProgressBar pb = new ProgressBar(this);
        pb.setIndeterminate(true);
        FrameLayout fl = new FrameLayout(this);
        
        // A fixed 120 by 120 pixel spinner is centred in the frame as the only view until the file
        // has loaded.
        ViewGroup.LayoutParams lp = new FrameLayout.LayoutParams(120, 120, Gravity.CENTER);
        fl.addView(pb, lp);
        
        setContentView(fl);
        
        String url = getIntent().getExtras().getString(BUNDLE_EXTRA_IMAGEURL);
        
        // Without a URL there is nothing to load, so the activity closes before starting any
        // request.
        if (url == null)
        {
            finish();
            return;
        }

        AsyncFileCache.getInstance().loadFile(url, new AsyncFileCacheHandler()
        {
            @Override
            public void fileLoaded(String url, File file)
            {
                // Replaces the spinner layout with the zoom view once the file is available.
                setContentView(mZiv);
                BitmapFactory.Options bfOptions = new BitmapFactory.Options();
                bfOptions.inPurgeable = true;
                bfOptions.inInputShareable = true;

                Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath(), bfOptions);
                // A file that cannot be decoded closes the activity instead of leaving an empty
                // view.
                if (bm == null)
                {
                    finish();
                    return;
                }
                mZiv.setImageBitmap(bm);
                
                // -- note: maxZoom = original image-width / pixel width
                float maxZoom = (float)bm.getWidth() / getResources().getDisplayMetrics().widthPixels;

                mZiv.setMaxZoom(maxZoom);
            }
        });

    }
}
