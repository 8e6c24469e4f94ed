/*
 * Shows an indeterminate progress bar until an image is ready, then switches to an ImageView that
 * shows it. Images are fetched by URL through the shared AsyncFileCache. setImageFromURL
 * downsamples the file to the layout size. setThumbnailFromURL shrinks the cached file, rewrites
 * it under a tag, and lets concurrent requests share one download through a static key list. The
 * deprecated setImageURL decodes on an UpdateWorker AsyncTask and can start again when the mobile
 * data connection comes up. Callbacks that display an image first compare their filename with
 * mImageURL, so results for an older URL are dropped. While loading, onLayout paints a placeholder
 * bitmap of the view's size as the background.
 */
package com.garrelia.library.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;
import android.widget.ViewSwitcher;

import com.garrelia.library.data.transfer.AsyncFileCache;
import com.garrelia.library.data.transfer.AsyncFileCacheHandler;
import com.garrelia.library.data.transfer.FileCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class AsyncImageView extends ViewSwitcher {
	
	
	private static final String TAG = "AsyncImageView";
	private static final boolean D = true;
	/**
	 * Children are added in this order by initView, so each constant is both the insertion index
	 * and the index passed to setDisplayedChild.
	 */
	public static final int VIEW_PROGRESS=0;
	public static final int VIEW_IMAGE=1;
	
	/**
	 * Set by each URL setter before the cache is asked, and read by the callbacks to drop stale
	 * results. setImageFromURL and setThumbnailFromURL do nothing when given the URL already
	 * stored here.
	 */
	public String mImageURL;
	private ProgressBar mProgBar;
	private ImageView mImgView;
	/**
	 * Stays null until the first layout with a non-zero size builds it, so backgrounds set before
	 * that wrap a null bitmap.
	 */
	private Bitmap mPlaceholder;
	private Bitmap mCurrentBitmap;
	/**
	 * Decoded pixel size of the last image loaded through createDrawableFromFile, which only the
	 * thumbnail path uses; other setters leave these unchanged.
	 */
	private int mImageHeight;
	private int mImageWidth;
	private int mPlaceholderColor;
	/**
	 * Only setImageURL, its connection listener and setBackgroundColor create or cancel this
	 * worker.
	 */
	private UpdateWorker mUpdateWorker;
	/**
	 * Registered by setImageURL and unregistered by UpdateWorker.updateImg once a result is shown.
	 */
	private PhoneStateListener mDataConnectionStateListener;
	/**
	 * This list is static and shared by every instance, keyed by url+thumbnailtag. While a key is
	 * listed, later setThumbnailFromURL calls for it join its request and only show the file it
	 * shrinks. An entry is removed when its request ends: in fileLoadedFromCache, fileLoaded or error.
	 */
	private static ArrayList<String> urlsGettingDownloaded = new ArrayList<String>();
	private FileCache mCache;
	public AsyncImageView(Context context) {
		super(context);
		initView();
	}
	public AsyncImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}
	
	public void setImageMatrix(Matrix m) {
		mImgView.setImageMatrix(m);
	}
	
	@Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec){
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Log.d(TAG, "onMeasure");
    }
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		Log.d(TAG, "onLayout size: " + changed + ", " +left + ", " + top + ", " + right + ", " + bottom );
		// The placeholder is rebuilt only when the bounds change, with one int per pixel: a 100x50
		// view fills a 5000-entry array. The ImageView is then given the same fixed pixel size.
		if (changed && getWidth() > 0 && getHeight() > 0) {
			int [] colors = new int[getWidth()*getHeight()];
			for (int i =0 ; i < colors.length; i++){
				colors[i] = mPlaceholderColor;
			}
			mPlaceholder= Bitmap.createBitmap(colors , getWidth(), getHeight(), Config.ARGB_8888);
			setBackgroundDrawable(new BitmapDrawable(mPlaceholder));
			if (D) Log.d(TAG, "onLayout this.Size, height: " + getHeight() + ", width: " + getWidth());
			mImgView.setLayoutParams(new FrameLayout.LayoutParams(getWidth(), getHeight()));
			mImgView.requestLayout();
		}
		if (D) Log.d(TAG, "onLayout imageSize, height: " + mImgView.getHeight() + ", width: " + mImgView.getWidth());
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw,
			int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (D) Log.d(TAG, "onSizeChanged: w:" + w + ", h:" + h + ", oldw:" + oldw + ", oldh:" + oldh);
	}
	/**
	 * No size is known yet, so the background wraps the still-null placeholder until onLayout
	 * replaces it; the progress bar gets a fixed 40x40 centred slot.
	 */
	private void initView() {
		mImageURL = "";
		mCache = FileCache.getInstance();
		mPlaceholder = null;
		mPlaceholderColor = Color.GRAY;
		mCurrentBitmap = null;
		
		mProgBar = new ProgressBar(getContext());
		mProgBar.setIndeterminate(true);
		mImgView = new ImageView(getContext());		
		mImgView.setImageBitmap(mPlaceholder);
		
		FrameLayout.LayoutParams progLp = new FrameLayout.LayoutParams(40, 40);
		progLp.gravity = Gravity.CENTER;
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
		lp.gravity = Gravity.CENTER;
		mImgView.setScaleType(ScaleType.CENTER_CROP);
		setBackgroundDrawable(new BitmapDrawable(getResources(), mPlaceholder));
		addView(mProgBar, VIEW_PROGRESS, progLp);
		addView(mImgView, VIEW_IMAGE, lp);
		setDisplayedChild(VIEW_PROGRESS);
	}
	
	/**
	 * Later image calls go to the given view whatever index it was put at.
	 */
	public void replaceView(ImageView imageview, int viewIndex, FrameLayout.LayoutParams lp) {
		removeViewAt(viewIndex);
		addView(imageview, viewIndex, lp);
		mImgView = imageview;
	}
	
	
	
	/**
	 * The colour is stored for the next placeholder rebuild in onLayout; the current placeholder
	 * keeps its old colour.
	 */
	public void setImageBackgroundColor(int color) {
		mImgView.setBackgroundColor(color);
		mPlaceholderColor = color;
		setDisplayedChild(VIEW_IMAGE);
		invalidate();
	}
	
	public void setImageResource(int resId) {
        mImgView.setImageResource(resId);
        // Resource 0 clears the placeholder background behind the image.
        setBackgroundResource(0);
        setDisplayedChild(VIEW_IMAGE);
    }

    public void setImageDrawable(Drawable drawable) {
        mImgView.setImageDrawable(drawable);
        setDisplayedChild(VIEW_IMAGE);
    }
	
	public void setImageBitmap(Bitmap b) {
		mImgView.setImageBitmap(b);
		setDisplayedChild(VIEW_IMAGE);
	}
	
	/**
	 * The layout params may hold FILL_PARENT (-1) or WRAP_CONTENT (-2); with either, the "smaller
	 * than the view" test fails and the bitmap is shown without resizing.
	 */
	public void setImageBitmap(Bitmap b, boolean strechImage) {
		int width = getLayoutParams().width;
		int height = getLayoutParams().height;
		double layoutAspect = (double)width/(double)height;
		if (D) Log.d(TAG, "the view width: " + width + " and height: " + height + " and aspect: " + layoutAspect);
		
		
		if (D) Log.d(TAG, "the bitmap size w, h: " + b.getWidth() + ", " + b.getHeight() + " and the view is: " + width + ", " + height);
		if (strechImage && b.getHeight() < height && b.getWidth() < width) {
			if (D) Log.d(TAG, "image get streched");
			setImageBitmap(b);
			double aspect = (double)b.getWidth() / (double)b.getHeight();
				mImgView.setAdjustViewBounds(true);
				// For a 300x200 view (aspect 1.5) and a 100x100 bitmap (aspect 1.0), the height is
				// kept: 200x200. For a 160x40 bitmap (aspect 4), the width is kept:
				// 300x(300*40/160) = 300x75.
				if (aspect<layoutAspect) {
					// Einpassen der Bildhoehe
					int picwidth = (int)((double)height*aspect);
					mImgView.setLayoutParams(
					        new FrameLayout.LayoutParams(picwidth, height, Gravity.CENTER));
					    if (D) Log.d(TAG, "AsyncImage-LayoutParams width: " + mImgView.getLayoutParams().width + ", " + mImgView.getLayoutParams().height);
					    } else {
					    // Einpassen der Bildbreite
					    int picheight = width*b.getHeight()/b.getWidth();
					    mImgView.setLayoutParams(
					        new FrameLayout.LayoutParams(width, picheight, Gravity.CENTER));
					    if (D) Log.d(TAG, "AsyncImage-LayoutParams: w, h: " + mImgView.getLayoutParams().width + ", " + mImgView.getLayoutParams().height);

					}
		} else {
			setImageBitmap(b);
		}
	}
	public void setImageScaleType(ImageView.ScaleType st) {
		mImgView.setScaleType(st);
	}
	public void setImageSize(int w, int h) {
		
	}
	
	/**
	 * The progress child and placeholder are shown at once; the image replaces them only if this
	 * URL is still current when its callback runs.
	 */
	public void setThumbnailFromURL (String url, final String thumbnailtag, final int thumbnailSize) {
		if (!mImageURL.equals(url)) {
	    	setBackgroundDrawable(new BitmapDrawable(getResources(), mPlaceholder));
	    	setDisplayedChild(VIEW_PROGRESS);    	
	    	
	    	mImageURL = url;
			if (D) Log.d(TAG, "setThumbnailFromURL, requesting file from asyncfilecache: " + url);
			
			
			// The key joins URL and tag, so the same URL under a different tag starts its own
			// request.
			if (!urlsGettingDownloaded.contains(url+thumbnailtag)) {
				urlsGettingDownloaded.add(url+thumbnailtag);
				AsyncFileCache.getInstance().loadFileWithTag(mImageURL, thumbnailtag, new AsyncFileCacheHandler () {
				
					@Override
					public void fileLoaded(String filename, File file) {
						if (D) Log.d(TAG, "got file from asyncfilecache: " + filename + " with tag: <" + thumbnailtag + ">");
						if (file != null ) {
							// The shrunk bitmap is written back over the cached file as PNG and
							// then imported under the tag. A failed decode gives null here, which
							// reaches the NullPointerException catch; the import still runs.
							Bitmap b = scaleImageToThumbnail(file, thumbnailSize);
							try {
								FileOutputStream out = new FileOutputStream(file);
								b.compress(CompressFormat.PNG, 80, out );
								out.close();
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							} catch (NullPointerException e) {
								Log.e(TAG, "NullPointerException File outputsstream is null");
								e.printStackTrace();
							}
							AsyncFileCache.getInstance().importFileWithTag(filename, thumbnailtag, file);
						}
						// The key is released before the URL check, so later requests can start
						// again even if this view has moved on.
						urlsGettingDownloaded.remove(filename+thumbnailtag);
						// A view given another URL meanwhile keeps showing that one.
						if (!filename.equals(mImageURL)) {
							return;
						}
						// A null file gives a null drawable, and updateImg then keeps the progress
						// child showing.
						updateImg(createDrawableFromFile(file));
						if (D) Log.d(TAG, "updated image");
					}
				
					@Override
					public void fileLoadedFromCache(String filename, File file) {
						// No shrinking happens on this path; the file is shown as the cache
						// returns it.
						urlsGettingDownloaded.remove(filename+thumbnailtag);
						if (!filename.equals(mImageURL)) {
							return;
						}
						updateImg(createDrawableFromFile(file));
					}
					
					@Override
					public void error(String filename) {
						// Only the key is released; the view keeps showing the progress bar.
						urlsGettingDownloaded.remove(filename+thumbnailtag);
					}
				});
			} else {
				if (D) Log.d(TAG, "urlsGettingDownload contains this url: " + url+thumbnailtag);
				// The cache joins this handler to the running request, whose handler shrinks the file
				// before this one is called.
				AsyncFileCache.getInstance().loadFileWithTag(mImageURL, thumbnailtag, new AsyncFileCacheHandler () {
					
					@Override
					public void fileLoaded(String filename, File file) {
						if (filename.equals(mImageURL)) {
							updateImg(createDrawableFromFile(file));
						}
					}
				});
			}
		}
	}
	
	public void setImageFromURL(String url) {
		setImageFromURL(url, false);
	}
	
	/**
	 * The layout size is read now and captured for the callback, so a relayout before the file
	 * arrives is not seen.
	 */
	public void setImageFromURL(String url, final boolean stretchImage) {
		final int width = getLayoutParams().width;
		final int height = getLayoutParams().height;
		final double layoutAspect = (double)width/(double)height;
		if (D) Log.d(TAG, "the view width: " + width + " and height: " + height + " and aspect: " + layoutAspect);
	    if (!mImageURL.equals(url)) {
			setDisplayedChild(VIEW_PROGRESS);    	
	    	
			if (D) Log.d(TAG, "in setImageFromURL: new URL: " + url + ";\nin setImageFromURL: old URL: " + mImageURL);
			mImageURL = url;
			if (D) Log.d(TAG, "requesting file from asyncfilecache: " + url);
			AsyncFileCache.getInstance().loadFile(mImageURL, new AsyncFileCacheHandler () {
				
				@Override
				public void fileLoaded(String filename, File file) {
					if (D) Log.d(TAG, "got file from asyncfilecache: " + filename );
					// A view given another URL meanwhile keeps showing that one.
					if (!filename.equals(mImageURL)) {
						return;
					}
					Bitmap b = null;
					try {
						// An OutOfMemoryError switches to the image child with no bitmap. A null
						// result from a missing or undecodable file leaves the progress bar up.
						b = decodeFile(file);
					} catch (OutOfMemoryError oom) {
						oom.getMessage();
						setImageBitmap(null);
						return;
					}
					if (b == null) {
						return;
					}
					if (D) Log.d(TAG, "the bitmap size w, h: " + b.getWidth() + ", " + b.getHeight() + " and the view is: " + width + ", " + height);
					// The stretch rule is the same as in setImageBitmap(Bitmap, boolean).
					if (stretchImage && b.getHeight() < height && b.getWidth() < width) {
						if (D) Log.d(TAG, "image get streched");
						setImageBitmap(b);
						double aspect = (double)b.getWidth() / (double)b.getHeight();
							mImgView.setAdjustViewBounds(true);
							if (aspect<layoutAspect) {
								// Einpassen der Bildhoehe
								int picwidth = (int)((double)height*aspect);
								mImgView.setLayoutParams(
								        new FrameLayout.LayoutParams(picwidth, height, Gravity.CENTER));
								    if (D) Log.d(TAG, "AsyncImage-LayoutParams width: " + mImgView.getLayoutParams().width + ", " + mImgView.getLayoutParams().height);
								    } else {
								    // Einpassen der Bildbreite
								    int picheight = width*b.getHeight()/b.getWidth();
								    mImgView.setLayoutParams(
								        new FrameLayout.LayoutParams(width, picheight, Gravity.CENTER));
								    if (D) Log.d(TAG, "AsyncImage-LayoutParams: w, h: " + mImgView.getLayoutParams().width + ", " + mImgView.getLayoutParams().height);

								}
					} else {
						// With a FILL_PARENT width and a WRAP_CONTENT height, a 400x300 bitmap
						// gets params FILL_PARENT x 300 and is centred inside them.
						if ( (height < 0) || (width < 0) ) {
							if (D) Log.d(TAG, "no stretch but setting new layoutparams");
							setImageBitmap( b);
							mImgView.setScaleType(ScaleType.CENTER_INSIDE);
							mImgView.setAdjustViewBounds(true);
							mImgView.setLayoutParams(
									new FrameLayout.LayoutParams((width==FrameLayout.LayoutParams.FILL_PARENT)?FrameLayout.LayoutParams.FILL_PARENT:b.getWidth(),
											(height==FrameLayout.LayoutParams.FILL_PARENT)?FrameLayout.LayoutParams.FILL_PARENT:b.getHeight(), Gravity.CENTER));
						} else {
							if (D) Log.d(TAG, "no stretch and no relayout");
							setImageBitmap(b);
						}
					}
				}
			});
	    }
	
	}
	
	
	
	/**
	 * mImageURL is re-requested without the equality check and decoded at full size without
	 * downsampling; a null file or a changed URL leaves the display as it is.
	 */
	public void reloadImage() {
		if (D) Log.d(TAG, "Reloading image from url: " + mImageURL);
		AsyncFileCache.getInstance().loadFile(mImageURL, new AsyncFileCacheHandler () {
			
			@Override
			public void fileLoaded(String filename, File file) {
				if (D) Log.d(TAG, "got file from asyncfilecache: " + filename);
				if (file == null || !filename.equals(mImageURL)) {
					return;
				}
				Bitmap b = BitmapFactory.decodeFile(file.getAbsolutePath());
				setImageBitmap(b);
				if (D) Log.d(TAG, "updated image");
			}
		});
	}
	
	/**
	 * doInBackground runs off the UI thread and onPostExecute runs on it. mUrl records the URL
	 * this run is for.
	 */
	private class UpdateWorker extends AsyncTask<String, Integer, Bitmap> {
		private String mUrl = "";
		
		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			if (D) Log.d(TAG, "Updateworker: onPostExecute");
			if (result != null) {
				updateImg(result);
			} else {
				// A failed load shows the placeholder bitmap, which is still null if the view has
				// not been laid out yet.
				updateImg(mPlaceholder);
			}
		}

		@Override
		protected Bitmap doInBackground(String... arg0) {
			Bitmap ret = null;
			mUrl = arg0[0];
			if (D) Log.d(TAG, "UpdateWorker: doInBackground: " + mUrl);

			try {
				File img = mCache.get(mUrl);
				// Cancellation is checked only here, after the cache returns and before decoding
				// starts.
				if (img != null && !isCancelled()) {
					
					try {
						FileInputStream is;
						is = new FileInputStream(img);
						ret = BitmapFactory.decodeStream(is);
						is.close();
					} catch (FileNotFoundException e) {
						if (D) Log.d(TAG, "Could not find downloaded file: " + img.getName());
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (OutOfMemoryError e) {
						if (D) Log.d(TAG, "OutOfMemoryError, " + e.getMessage() + " for image: " + img.getName());
						e.printStackTrace();
					}

				} else {
					if (D) Log.d(TAG, "UpdateWorker: (canceled or) got Bitmap: ");
					ret = null;
				}
			} catch (FileNotFoundException e) {
				if (D) Log.d(TAG, "Could not download file " + mUrl);
				e.printStackTrace();
			}
			return ret;
		}

		/**
		 * This updateImg takes a Bitmap and belongs to the worker; the outer updateImg takes a
		 * Drawable.
		 */
		private void updateImg(Bitmap b) {
			if (D) Log.d(TAG, "UpdateWorker: updateImage to: " + b);
			
			mImgView.setImageBitmap(b);
			setDisplayedChild(VIEW_IMAGE);
			setBackgroundResource(0);
	    	TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);	    	
	    	
	    	// Ends the retry listener once any result is shown. setImageURL registers the listener
	    	// before returning on the UI thread, and onPostExecute runs later on that same thread,
	    	// so the field is already set here.
	    	tm.listen(mDataConnectionStateListener, PhoneStateListener.LISTEN_NONE);
	    	
		}
	
	}
	
	/**
	 * An open failure becomes a RuntimeException. A decode failure still returns a non-null
	 * BitmapDrawable with no bitmap and leaves the stored image size unchanged.
	 */
	private Drawable createDrawableFromFile(File file) {

		Drawable d=null;
		if (file == null) {
			d = null;
		} else {
			
			InputStream s = null;
			try {
				s =  new FileInputStream(file);
			} catch (IOException e) {                                
				throw new RuntimeException(e);
			}
			 
			Bitmap b = BitmapFactory.decodeStream(s);
			try {
				s.close();
			} catch (IOException e) {
			}
			d = new BitmapDrawable(b);
			if (d!=null && b != null) {
				mImageHeight = b.getHeight();
				mImageWidth = b.getWidth();
	    		
	    		if (D) Log.d(TAG, "Real Image Size, Height: " + mImageHeight + "/" + d.getBounds().height() + " and width: " + mImageWidth + "/" + d.getBounds().width());
	    	}
			
		}
		
		return d;
	}
	
	/**
	 * Uses a power-of-two inSampleSize and stops once either halved side would fall below
	 * thumbnailSize. For example, 1600x1200 at size 200 halves to 800x600, then 400x300, then
	 * stops because 150 < 200, giving scale 4.
	 */
	private Bitmap scaleImageToThumbnail(File f, int thumbnailSize){
		Bitmap b = null; 
	    try {
	        //decode image size
	        BitmapFactory.Options o = new BitmapFactory.Options();
	        o.inJustDecodeBounds = true;
	        InputStream in = new FileInputStream(f);
	        BitmapFactory.decodeStream(in,null,o);
	        in.close();
	        
	        //Find the correct scale value. It should be the power of 2.
	       
	        int width_tmp=o.outWidth, height_tmp=o.outHeight;
	        int scale=1;
	        while(true){
	            // Either side ending the loop keeps both sides at or above thumbnailSize;
	            // decodeFile needs both sides to end its loop.
	            if(width_tmp/2<thumbnailSize || height_tmp/2<thumbnailSize)
	                break;
	            width_tmp/=2;
	            height_tmp/=2;
	            scale*=2;
	        }

	        //decode with inSampleSize
	        BitmapFactory.Options o2 = new BitmapFactory.Options();
	        o2.inSampleSize=scale;
	        in = new FileInputStream(f);
	        b = BitmapFactory.decodeStream(in, null, o2);
	        in.close();
	    } catch (IOException e) {}
		if (b == null) {
			Log.e(TAG, "decodeFile failed for file: "+ f.getName());
		}
	    return b;
	}
	
	
	//decodes image and scales it to reduce memory consumption
	
	private Bitmap decodeFile(File f){
	    // Any IOException, including a missing file, returns null; setImageFromURL then leaves the
	    // progress bar showing.
	    try {
	        //Decode image size
	        int REQUIRED_WIDTH = getLayoutParams().width; //the view width
	        int REQUIRED_HEIGHT = getLayoutParams().height; //the view height
	        if (D) Log.d(TAG, "REQUIRED_WIDTH: " + REQUIRED_WIDTH + ", REQUIRED_HEIGHT:" + REQUIRED_HEIGHT);
	        
	        // With two positive sizes, halving continues while either half is still at least
	        // the required size. For example, 2000x1000 into a 300x200 view: 1000x500, then
	        // 500x250, then stops because 250 < 300 and 125 < 200, giving scale 4.
	        if (REQUIRED_WIDTH>0 && REQUIRED_HEIGHT>0) {
	        	BitmapFactory.Options o = new BitmapFactory.Options();
		        o.inJustDecodeBounds = true;
		        InputStream in = new FileInputStream(f);
		        BitmapFactory.decodeStream(in,null,o);
		        in.close();
		 
		        //Find the correct scale value. It should be the power of 2.
		       
		        int width_tmp=o.outWidth, height_tmp=o.outHeight;
		        int scale=1;
		        while(true){
		            if(width_tmp/2<REQUIRED_WIDTH && height_tmp/2<REQUIRED_HEIGHT)
		                break;
		            width_tmp/=2;
		            height_tmp/=2;
		            scale*=2;
		        }
		 
		        //decode with inSampleSize
		        BitmapFactory.Options o2 = new BitmapFactory.Options();
		        o2.inSampleSize=scale;
		        in = new FileInputStream(f);
		        Bitmap b = BitmapFactory.decodeStream(in, null, o2);
		        in.close();
		        return b;
	        } else {
	        	// FILL_PARENT, WRAP_CONTENT or 0 (weighted) layouts decode the full-size image.
	        	InputStream in = new FileInputStream(f);
	        	Bitmap b = BitmapFactory.decodeStream(in);
	        	in.close();
	        	return b;
	        }
	        
	    } catch (IOException e) {}
	    return null;
	}
	
	/**
	 * Re-adding mImgView with FILL_PARENT params replaces any fixed size set earlier by onLayout
	 * or by stretching.
	 */
	private void updateImg(Drawable d) {
		if (D) Log.d(TAG, "updateImage to: "  + d);
		if (d==null) {
			setDisplayedChild(VIEW_PROGRESS);
		} else {
			
			mImgView.setImageDrawable(d);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
			lp.gravity = Gravity.CENTER;
			removeViewAt(VIEW_IMAGE);
			addView(mImgView, VIEW_IMAGE, lp);
			setDisplayedChild(VIEW_IMAGE);
			setBackgroundResource(0);
	    	
		}
	}	
    
    
    @Deprecated
    public void setImageURL (String url) {
    	// A running worker is cancelled only when the URL changes, but a new worker and a new
    	// listener start on every call, even for the same URL.
    	if (!mImageURL.equals(url)) {
	    	setBackgroundDrawable(new BitmapDrawable(getResources(), mPlaceholder));
	    	setDisplayedChild(VIEW_PROGRESS);    	
	    	
	    	if (D) Log.d(TAG, "in setImageURL: new URL: " + url + ";\nin setImageURL: old URL: " + mImageURL);
			if (mUpdateWorker!=null) {
				if (mUpdateWorker.getStatus() == AsyncTask.Status.RUNNING) {
					if (D) Log.d(TAG, "cancel UpdateWorker");
					mUpdateWorker.cancel(true);
				}
			}
		}
		mImageURL = url;
		if (D) Log.d(TAG, "starting new UpdateWorker");
		mUpdateWorker = new UpdateWorker();
		mUpdateWorker.execute(url);
		
    	TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);	    	
		// The previous listener is unregistered before it is replaced.
		if (mDataConnectionStateListener != null) {
			tm.listen(mDataConnectionStateListener, PhoneStateListener.LISTEN_NONE);
		}
		mDataConnectionStateListener = new PhoneStateListener() {
			
			@Override
			public void onDataConnectionStateChanged(int state) {
				super.onDataConnectionStateChanged(state);
				if (D) Log.d(TAG, "received data setting changed broadcast, state: " + state);
				// A retry starts only while the progress child is still shown and the last worker
				// has finished; a worker that is still running is left alone.
				if (state == TelephonyManager.DATA_CONNECTED && getDisplayedChild()==VIEW_PROGRESS)
				{
					if (mUpdateWorker !=null) {
						if (mUpdateWorker.getStatus()== AsyncTask.Status.FINISHED) {
							if (D) Log.d(TAG, "connected, redownloading img");
							if (D) Log.d(TAG, "starting new UpdateWorker");
							mUpdateWorker = new UpdateWorker();
							mUpdateWorker.execute(mImageURL);
						}
					}
					if (D) Log.d(TAG, "connected, but still an updateworker running");
				} else {
					if (D) Log.d(TAG, "disconnected or image already displayed");
				}
			}
			
			
		};
    	tm.listen(mDataConnectionStateListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
		
	}
    
    /**
     * Cancels a running worker and shows the empty image child, so the new background colour is
     * what appears.
     */
    @Override
    public void setBackgroundColor(int color) {
    	super.setBackgroundColor(color);
    	if (mUpdateWorker!=null) {
			if (mUpdateWorker.getStatus() == AsyncTask.Status.RUNNING) {
				if (D) Log.d(TAG, "cancel UpdateWorker");
				mUpdateWorker.cancel(true);
			}
		}
    	mImgView.setImageBitmap(null);
    	setDisplayedChild(VIEW_IMAGE);
    	
    	
    }
    
    public Drawable getDrawable() {
    	return mImgView.getDrawable();
    }
    
    public int getImageWidth() {
    	return mImageWidth;
    }
    
    /**
     * These return the ImageView's measured size, not the decoded bitmap size that getImageWidth
     * and getImageHeight report.
     */
    public int getImageViewWidth() {
		return mImgView.getMeasuredWidth();
	}
    
    public int getImageHeight() {
    	return mImageHeight;
    }
    
    public int getImageViewHeight() {
		return mImgView.getMeasuredHeight();
	}
    
    public ImageView getImgView() {
    	return mImgView;
    }
}
