/*
 * Shows a locally cached copy of a web page in a WebView and refreshes it from the server in the
 * background. onPreExecute, on the UI thread, maps the page URL to its local file and loads that
 * copy at once. When a context is given and no copy exists, it either shows a progress dialog or,
 * with no network, cancels. doInBackground makes a conditional GET through downloadAnyFile and, on
 * a fresh 200 body, rewrites src links to relative ones. onPostExecute then calls a
 * WebsiteCacheHandler, by default clearing the WebView cache and reloading the local file.
 */
package com.garrelia.library.html;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Message;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;

public class htmlDownloader extends AsyncTask<Void, Long, String> {
	private final static boolean D = false;
	private final static String TAG = "htmlDownloader";
	
	private static final int CONNECTIONTIMEOUT = 0;
	private static final int READTIMEOUT = 0;
	public static final int TAKELOCALANDREFRESHASYNC = 1;
	
	private URLWrapper mUrlWrapper;
	private WebView mWebview;
	private String mUrlPath;
	private CacheManager mCacheManager;
	/**
	 * Base name that, followed by optional digits and .json, marks a downloaded asset as a preload
	 * list.
	 */
	private static String mPreloadFileName = "preload";
	private Context mContext;
	private ProgressDialog mDialog;
	/**
	 * HTML read from the local copy in onPreExecute; doInBackground returns it when no new body
	 * arrives.
	 */
	private String mHtmlContent;
	private String mLocalPath;
	private htmlDownloaderContainerListener mContainerListener;
	private WebsiteCacheHandler mCacheHandler;
	private String mUpdateString;
	private Queue<Thread> mThreadQueue = new LinkedBlockingQueue<Thread>();
	/**
	 * Written in doInBackground and read in onPostExecute, which AsyncTask runs afterwards.
	 */
	private boolean refreshNeeded;
	
	public htmlDownloader() {
		
	}
	
	/**
	 * Reads the stored page and rewrites its absolute and root-relative src links; when anything
	 * changed, the rewritten HTML is also saved back to the file.
	 */
	public static String readHtmlAndChangeAbsolutLinks(String urlPath, String localPath) {	
		String data = readHtmlToString(urlPath, localPath);
		return checkForAbsoluteLinks(data, urlPath, localPath);
	}
	
	/**
	 * readLine drops line breaks, so lines are joined with '\n'. Returns an empty string
	 * when the file is missing or unreadable.
	 */
	public static String readHtmlToString(String urlPath, String localPath) {
		File htmlfile = new File(localPath);
		String data = "";
		
        try {
        	FileInputStream fileIS = new FileInputStream(htmlfile);
        	BufferedReader buf = new BufferedReader(new InputStreamReader(fileIS));
        	String readString = new String();
        	while((readString = buf.readLine())!= null){
        		data += (data.length() > 0 ? "\n" : "") + readString;
        	}
        	buf.close();
        } catch (FileNotFoundException e) {
			
		} catch (IOException e) {
		}
        return data;
	}
	
	private static String checkForAbsoluteLinks(String updateddata, String urlPath, String localPath) {
		boolean changed = false;
		if(updateddata.contains("src=\"http://") || updateddata.contains("src=\"https://") || updateddata.contains("src='http://") || updateddata.contains("src='https://"))
		{
			// replace absoluteLinks
			String[] urlPathComp = urlPath.split("/");
			int urlPathLength = urlPathComp.length;
			for (String p : urlPathComp) {
				if (p.equals("..")) {
					urlPathLength -=2;
				} 
			}
			String replaceString = "src=\"";
			for(int i = 0;i<urlPathLength-3;i++)
			{
				replaceString = replaceString.concat("../");
			}
			
			
			// Single-quoted links get the same prefix with the quote character swapped.
			updateddata = updateddata.replaceAll("src=\"http://", replaceString).replaceAll("src=\"https://", replaceString).replaceAll("src='http://", replaceString.replace('"', '\'')).replaceAll("src='https://", replaceString.replace('"', '\''));
			changed = true;
		}
		if(updateddata.contains("src=\"/"))
		{
			String[] urlPathComp = urlPath.split("/");
			int urlPathLength = urlPathComp.length;
			for (String p : urlPathComp) {
				if (p.equals("..")) {
					urlPathLength -=2;
				} 
			}
			
			String replaceString = "src=\"";
			for(int i = 0;i<urlPathLength-4;i++)
			{
				replaceString = replaceString.concat("../");
			}
			updateddata = updateddata.replaceAll("src=\"/", replaceString);
			changed = true;
		}
		// Only a changed page is written back, overwriting the local file.
		if (changed) {
			File htmlfile = new File(localPath);

		    try{
		          FileWriter fstream = new FileWriter(htmlfile);
		          BufferedWriter out = new BufferedWriter(fstream);
		          out.write(updateddata);
		          out.close();
			    }
			    catch (FileNotFoundException e) {
			        e.printStackTrace();
			    }
		    	catch (IOException e) {
			        e.printStackTrace();
			    }
		}
		return updateddata;
	}
	
	/**
	 * Cuts the URL at the first ?, so all query variants map to one local file.
	 */
	private static String getPureUrl(String url)
	{
		if(url.contains("?"))
		{
			return url.substring(0,url.indexOf("?"));
		}
		else
		{
			return url;
		}
	}
	
	public static String loadLocalWebsite(String urlPath, WebView webview, URLWrapper urlWrapper)
	{
		return loadLocalWebsite(urlPath, webview, urlWrapper, null);
	}
	
	/**
	 * Returns the local HTML, or an empty string when no copy exists. The WebView is pointed at
	 * the file only when it exists, and the javascript: URL then evaluates the page's
	 * androidCall().
	 */
	public static String loadLocalWebsite(String urlPath, WebView webview, URLWrapper urlWrapper, htmlDownloaderContainerListener containerListener) {
		String localPath = urlWrapper.getLocalFile(getPureUrl(urlPath)).getAbsolutePath();
		String data = readHtmlToString(urlPath, localPath);
		File f = new File(localPath);
		if (f.exists()){
			webview.loadUrl("file://"+urlWrapper.getLocalFile(urlPath).getAbsolutePath());
		    webview.loadUrl("javascript:androidCall()");
		}
		if (containerListener!=null) {
			// The title is the text between the first <title> and the first </title>; 7 is the
			// length of <title>.
			if (data.contains("<title>")) {
				String title = data.substring(data.indexOf("<title>")+7, data.indexOf("</title>"));
				containerListener.setTitle(title);
			}
		}
		return data;
	}
	
	/**
	 * Supplies the default refresh behaviour (clear the WebView cache, reload the local copy) and
	 * delegates to the overload below; both overloads return false.
	 */
	public boolean download(String urlPath, WebView webview, URLWrapper urlWrapper, htmlDownloaderContainerListener containerListener,	CacheManager cacheManager) {
		download(urlPath, webview, urlWrapper, containerListener, new WebsiteCacheHandler() {
			
			@Override
			public void cacheUpdated() {
				webview.clearCache(true);
				loadLocalWebsite(urlPath, webview, urlWrapper, containerListener);
			}
		}, cacheManager);
		
		return false;
	}
	
	public boolean download(String urlPath, WebView webview, URLWrapper urlWrapper, htmlDownloaderContainerListener containerListener, WebsiteCacheHandler updateMessageListener, CacheManager cacheManager) {
		// The work is done by a new task with no context, so no progress dialog or connectivity
		// check runs.
		new htmlDownloader(urlPath, webview, urlWrapper, containerListener, updateMessageListener, cacheManager, null, "").execute();
		return false;
	}
	
	public static int downloadAnyFile(String urlPath, String localPath) {
		return downloadAnyFile(urlPath, localPath, null);
	}
	
	/**
	 * Fetches one URL into a local file and returns the HTTP status, or 0 when the request or the
	 * body transfer fails. With a CacheManager and an existing file, stored validators make the
	 * GET conditional. A 200 replaces the file and stores new validators; a 304 keeps the file and
	 * refreshes the validators; any other code leaves the file untouched.
	 */
	public static int downloadAnyFile(String urlPath, String localPath, CacheManager cacheManager) {
		int responseCode = 0;
		String s = urlPath.replace("e//i", "e/i");
		File htmlfile = new File(localPath);
		// Set while the file holds only part of a new body.
		boolean partial = false;
	    try {
	    	URL url = new URL(s);
			HttpURLConnection c = (HttpURLConnection) url.openConnection();
	        c.setRequestMethod("GET");
	        c.setRequestProperty("Accept-Encoding", "gzip");
	        // Set if necessary to connection
	        String pureUrl = url.getProtocol()+"://"+url.getAuthority()+url.getFile();
	        // Validators are sent only when a local copy exists, because a 304 would otherwise
	        // leave nothing to show.
	        if (htmlfile != null && htmlfile.exists() && cacheManager != null){
	        	
	        	if (cacheManager.getModifiedString(pureUrl) != null) {
	        		c.addRequestProperty("If-Modified-Since", cacheManager.getModifiedString(pureUrl));
	        	}
				if (cacheManager.getETagString(pureUrl) != null) {
					c.addRequestProperty("If-None-Match" , cacheManager.getETagString(pureUrl));
				}
	        } 
	        if (url.getPath().contains(".png")) {
	        	c.setRequestProperty("Content-Type","image/png");
	        }
	        
            c.setDoOutput(false);
	        c.setDoInput(true);
			c.connect();
			if(c.getResponseCode() == 200) {
				int len1 = 0;
				long l = c.getContentLength();
				if (htmlfile.exists()) {
					htmlfile.delete();
					htmlfile.createNewFile();
				} else {
					new File(htmlfile.getParentFile().getAbsolutePath()).mkdirs();
					htmlfile.createNewFile();
				}
				// Until the streams close, the file holds an incomplete body; an exception in
				// between leaves responseCode at 0 and partial set.
				partial = true;
				FileOutputStream fos = new FileOutputStream(htmlfile,false);
				byte[] buffer = new byte[1024];
				InputStream is = c.getInputStream();
				// The body is gunzipped only when the server declares gzip, which the
				// Accept-Encoding header above allows.
				if(c.getContentEncoding() != null && c.getContentEncoding().equalsIgnoreCase("gzip"))
				{
					is = new GZIPInputStream(is);
				}
				BufferedInputStream bis = new BufferedInputStream(is);
				while((len1 = bis.read(buffer)) != -1) {
					fos.write(buffer, 0, len1);
				}
				bis.close();
				is.close();
				fos.close();
				partial = false;
				// The status is recorded only after the whole body is written, so a failed
				// transfer reports 0 rather than 200.
				responseCode = c.getResponseCode();
				if (cacheManager != null) {
					if (c.getHeaderField("Last-Modified") != null)
						cacheManager.setModifiedString(pureUrl, c.getHeaderField("Last-Modified"));
					if (c.getHeaderField("Etag") != null)
						cacheManager.setETagString(pureUrl, c.getHeaderField("Etag"));
				}
			} else if (c.getResponseCode() == 304) {
				if (cacheManager != null) {
					if (c.getHeaderField("Last-Modified") != null)
						cacheManager.setModifiedString(pureUrl, c.getHeaderField("Last-Modified"));
					if (c.getHeaderField("Etag") != null)
						cacheManager.setETagString(pureUrl, c.getHeaderField("Etag"));
				}
				responseCode = c.getResponseCode();
			} else {
				responseCode = c.getResponseCode();
			}
		} catch (ConnectException e) {
		} catch (IOException e) { 
		} catch (Exception e) {
		    Log.e(TAG,"Exception: "+e);
		    e.printStackTrace();
		}
		// A body cut off midway is deleted, so the truncated page is neither shown nor revalidated.
		if (partial) {
			htmlfile.delete();
		}
		return responseCode;
	}
	
	/**
	 * Downloads every src reference in the HTML, resolved against urlPath, and returns true when
	 * any asset came back as a fresh 200; it starts from the passed flag. References that map
	 * outside the local base are skipped. The loop stops early once runningTask is cancelled and
	 * returns the flag as it stands.
	 */
	public static boolean downloadWebsiteAssets(String data, String urlPath, URLWrapper urlWrapper, WebsiteCacheHandler updateMessageListener, boolean refreshNeeded, CacheManager cacheManager, AsyncTask<Object, Object, Object> runningTask) {
		List<String> files = getAllFilesFromHtml(data);
		
		for(String file: files) {
			if(runningTask.isCancelled())
			{
				return refreshNeeded;
			}
			String remoteUrl = urlWrapper.getRemoteAssetUrlFromRelative(file,urlPath);
			String localAssetPath;
			try {
				localAssetPath = urlWrapper.getLocalAbsolutPath(remoteUrl);
			} catch (IllegalArgumentException e) {
				continue;
			}
			int result = downloadAnyFile(remoteUrl,localAssetPath,cacheManager);
			
			if (result == 200) {
				refreshNeeded = true;
				
				if(runningTask.isCancelled())
				{
					return refreshNeeded;
				}
				// a preload JSON file lists further assets to download
				if (file.matches("(.*)("+mPreloadFileName+")(\\d*)(\\.)(json)")) {
					File f = urlWrapper.getLocalFile(remoteUrl);
					FileInputStream fis = null;
					try {
						fis = new FileInputStream(f);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					BufferedReader r = new BufferedReader(new InputStreamReader(fis));
					StringBuilder total = new StringBuilder();
					String line = null;
					try {
						while ((line = r.readLine()) != null) {
							total.append(line);
						}
						r.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					try {
						JSONArray array = new JSONArray(total.toString());
						for (int i = 0; i<array.length();i++) {
							remoteUrl = urlWrapper.getRemoteAssetUrlFromRelative(array.getString(i),urlPath);
							String preloadAssetPath;
							try {
								preloadAssetPath = urlWrapper.getLocalAbsolutPath(remoteUrl);
							} catch (IllegalArgumentException e) {
								continue;
							}
							result = downloadAnyFile(remoteUrl,preloadAssetPath,cacheManager);
							if (result==200) {
								refreshNeeded = true;
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return refreshNeeded;
	}
	
	/**
	 * Collects all double-quoted src values in document order, then all single-quoted ones;
	 * duplicates are kept, so a repeated reference is requested again. For <img src="a.png"> the
	 * result is a.png. The index moves one past each match, otherwise indexOf would find the same
	 * match forever.
	 */
	private static List<String> getAllFilesFromHtml(String data) {
		List<String> files = new ArrayList<String>();
		int index = 0;
		while((index = data.indexOf("src=\"",index))>-1)
		{
			int index2 = data.indexOf("\"",index+5);
			if(index2 >-1)
			{
				String link = data.substring(index+5, index2);
				files.add(link);
			}
			index = index + 1;
		}
		index = 0;
		while((index = data.indexOf("src='",index))>-1)
		{
			int index2 = data.indexOf("'",index+5);
			if(index2 >-1)
			{
				String link = data.substring(index+5, index2);
				files.add(link);
			}
			index = index + 1;
		}
		return files;
	}
	
	private Message generateCacheGotUpdatedMessage() {
		Message m = Message.obtain();
		m.what = 0;
		return m;
	}
	
	public interface htmlDownloaderContainerListener {
		public void setTitle(String title);
	}
	
	public htmlDownloader(String urlPath,  WebView webview, URLWrapper urlWrapper, htmlDownloaderContainerListener containerListener, CacheManager cacheManager, Context context, String updateString) {
		this(urlPath, webview, urlWrapper, containerListener, new WebsiteCacheHandler() { 
			@Override
			public void cacheUpdated() {
				webview.clearCache(true);
				loadLocalWebsite(urlPath, webview, urlWrapper, containerListener);
			}
		}, cacheManager, context, updateString);
	}
	
	/**
	 * Only stores its arguments; onPreExecute fills in the local path and cached HTML before
	 * doInBackground runs.
	 */
	public htmlDownloader(String urlPath, WebView webview, URLWrapper urlWrapper, htmlDownloaderContainerListener containerListener, WebsiteCacheHandler handler, CacheManager cacheManager, Context context, String updateString) {
		super();
		mUrlPath = urlPath;
		mWebview = webview;
		mUrlWrapper = urlWrapper;
		mContainerListener = containerListener;
		mCacheHandler = handler;
		refreshNeeded = false;
		mCacheManager = cacheManager;
		mContext = context;
		mUpdateString = updateString;
	}
	
	@Override
	protected void onPreExecute() {
		// The query string is dropped so every query variant of the page shares one local file.
		mLocalPath = mUrlWrapper.getLocalAbsolutPath(mUrlPath.contains("?") ? mUrlPath.substring(0, mUrlPath.indexOf("?")) : mUrlPath);
		
		// With a null context this block is skipped, so no dialog or connectivity check happens.
		if (mContext != null) {
			File f = new File(mLocalPath);
			if(!f.exists())
			{
				ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo ni = cm.getActiveNetworkInfo();
				if (ni != null){
					mDialog = ProgressDialog.show(mContext, "", mUpdateString);
					mDialog.setCancelable(true);
					mDialog.show();
				} else {
					Toast.makeText(mContext, "No Internet Connection found", Toast.LENGTH_LONG).show();
					// After cancel, AsyncTask delivers onCancelled instead of onPostExecute, so
					// the refresh handler never runs; the local load below still happens.
					cancel(true);
				}
			}
		}
		// Whatever is cached is shown before the network request and kept as the fallback result.
		mHtmlContent = loadLocalWebsite(mUrlPath, mWebview, mUrlWrapper, mContainerListener);
		super.onPreExecute();
	}
	
	@Override
	protected void onPostExecute(String result) {
		// The handler runs only after a fresh page body; after a 304 or a failure, the WebView
		// keeps what onPreExecute loaded.
		if (refreshNeeded) {
			mCacheHandler.cacheUpdated();
			if(mDialog != null) {
				mDialog.cancel();
				mDialog.dismiss();
			}
		}
		// A failed first download closes the dialog too.
		if (!refreshNeeded && mDialog != null) {
			mDialog.dismiss();
		}
		super.onPostExecute(result);
	}
	
	@Override
	protected void onProgressUpdate(Long... values) {
		super.onProgressUpdate(values);
	}

	@Override
	protected String doInBackground(Void... params) {
		// The cache manager's validators make the download conditional.
		refreshNeeded = false;
		String updateddata = "";
		// A 200 means the local file now holds a new body, which is reread and link-rewritten. A
		// 304, any other status or 0 falls back to the HTML read in onPreExecute.
		if(downloadAnyFile(mUrlPath,mLocalPath,mCacheManager) == 200){
			updateddata = readHtmlToString(mUrlPath, mLocalPath);
			updateddata = checkForAbsoluteLinks(updateddata, mUrlPath, mLocalPath);
			refreshNeeded = true;
		}
		else
		{
			updateddata = mHtmlContent;
		}
		
		return updateddata;
	}
}
