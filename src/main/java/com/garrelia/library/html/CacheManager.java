/*
 * Keeps HTTP cache validators per URL so that downloads can be made conditional. The constructor
 * loads a plist file into a map from URL to an inner map holding a last-modified string and an
 * ETag string. Setters create the inner map on demand, and getters return null when a URL has no
 * entry. Changes stay in memory until writeCacheToPlist stores the whole map back to the file the
 * constructor read.
 */
package com.garrelia.library.html;

import com.garrelia.library.data.plist.Plist;
import com.garrelia.library.data.plist.XmlParseException;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class CacheManager {
	private Map<String, Object> mFileCacheInfos;
	private File mFile;
	private final String lastModifiedIdentifier = "lastModified";
	private final String eTagIdentifier = "eTag";
	
	public CacheManager(File pListFile) {
		readPListFile(pListFile);
		// When the load fails, the map is never assigned, so the cache starts empty instead of
		// null.
		if (mFileCacheInfos==null) {
			mFileCacheInfos = new HashMap<String,Object>();
		}
	}
	
	public String getModifiedString(String url) {
		Map<String, String> cacheInfo = (Map<String, String>) mFileCacheInfos.get(url);
		return cacheInfo != null ? cacheInfo.get(lastModifiedIdentifier) : null;
	}
	
	public void setModifiedString(String url, String modifiedString) {
		if (mFileCacheInfos.get(url)==null) {
			mFileCacheInfos.put(url, new HashMap<String, String>());
		}
		((Map<String, String>)(mFileCacheInfos.get(url))).put(lastModifiedIdentifier, modifiedString);
	}
	
	public String getETagString(String url) {
		String s = null;
		try{
			// For a URL with no entry the lookup throws; the exception is caught, so null comes
			// back.
			s = ((Map<String, String>)(mFileCacheInfos.get(url))).get(eTagIdentifier);
		} catch(Exception e) {
			
		}
		return s;
	} 
	
	public void setETagString(String url, String etagString) {
		if (mFileCacheInfos.get(url)==null) {
			mFileCacheInfos.put(url, new HashMap<String, String>());
		}
		((Map<String, String>)(mFileCacheInfos.get(url))).put(eTagIdentifier, etagString);
	}

	public void readPListFile(File file) {
		mFile = file;
		
		try {
			mFileCacheInfos = (Map<String, Object>) Plist.load(file);
		} catch (XmlParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void writeCacheToPlist() {
		try {
			Plist.store(mFileCacheInfos, mFile);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
