/*
 * Maps remote URLs under one remote base to files under one local base directory, and resolves
 * relative asset references against a page URL. Remote-to-local mapping strips the remote base,
 * rejects paths that climb above the local base and creates parent folders. Local-to-remote
 * mapping reverses that prefix swap.
 */
package com.garrelia.library.html;

import java.io.File;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

public class URLWrapper implements Serializable {
	public final static boolean D = false;
	private static final long serialVersionUID = -1594099288867939340L;
	private String mRemoteBase = "";
	private String mLocalBase = "";
	
	public URLWrapper(String remoteBase, String localBase) {
		mRemoteBase = remoteBase;
		Character lastChar = new Character(localBase.charAt(localBase.length()-1));
		mLocalBase = lastChar.equals("/") ? (String) localBase.subSequence(0, localBase.length()-2) :  localBase;
	}
	
	public File getLocalFile(String remoteFile) {
		String folders = remoteFile.replace(mRemoteBase, "");
		if (!isWithinBase(folders)) {
			throw new IllegalArgumentException("Path leaves local base: " + remoteFile);
		}
		// Parent folders are created as a side effect, so a caller can open the returned file for
		// writing at once.
		if(folders.contains("/"))
		{
			File f = new File(mLocalBase+folders.subSequence(0,folders.lastIndexOf("/")+1).toString());
			f.mkdirs();
		}
		File f = new File(mLocalBase+folders);
		return f;
	}
	
	public String getLocalBasePath(){
		return mLocalBase;
	}
	
	/**
	 * Keeps a depth count over the segments: .. lowers it, and any other non-empty segment except
	 * . raises it. So a/../../x fails at the second .., while a/b/../c passes.
	 */
	private static boolean isWithinBase(String relativePath) {
		int depth = 0;
		for (String part : relativePath.split("[/\\\\]")) {
			if (part.equals("..")) {
				if (--depth < 0) {
					return false;
				}
			} else if (part.length() > 0 && !part.equals(".")) {
				depth++;
			}
		}
		return true;
	}
	
	public String getLocalAbsolutPath(String remoteFileUrl) {
		return getLocalFile(remoteFileUrl).getAbsolutePath();
	}
	
	public String getRemoteAddress(String localPath) {
		String s = localPath.replace("file://", "");
		return mRemoteBase + s.replace(mLocalBase, "");
	}
	
	public String getRemoteAssetUrlFromRelative(String relativeUrl, String baseUrl) {
		String[] urlParts = baseUrl.split("/");
		String s = urlParts[0];
		for (int j = 1; j < urlParts.length; j++) {
			if (urlParts[j].equals(".."))
				s = s.substring(0, s.lastIndexOf("/"));
			else
			{
				s = s+"/";
				s = s +urlParts[j];
			}
		}
		
		
		// Root-relative references keep only the protocol, host and port of the base.
		if (relativeUrl.startsWith("/")) {
			try {
				URL url = new URL(s);
				return url.getProtocol() + "://" + url.getAuthority() + relativeUrl;
			} catch (MalformedURLException e) {
			}
		}
		String[] relativeUrlComp = relativeUrl.split("/");
		int upDirectoriesCount = 0;
		for (int i = 0; i < relativeUrlComp.length; i++) {
			if (relativeUrlComp[i].equals(".."))
				upDirectoriesCount++;
		}

		
		String[] basePathComp = s.split("/");
		ArrayList<String> baseComps = new ArrayList<String>(
				Arrays.asList(basePathComp));

		// remove relative parts of base url
		for (int i = 0; i < baseComps.size(); i++) {
			if (baseComps.get(i).equals("..") && i > 0) {
				baseComps.remove(i);
				baseComps.remove(i - 1);
				i -= 2;
			}
		}

		String remotePath  = baseComps.get(0) + "//";
		
		for (int i = 2; i < baseComps.size() - 1 - upDirectoriesCount; i++) {
			if (!baseComps.get(i).equals("")) {
				remotePath = remotePath + baseComps.get(i);
				remotePath = remotePath + "/";
			}
		}
		
		remotePath = remotePath + relativeUrlComp[upDirectoriesCount];
		
		for(int i = upDirectoriesCount + 1;i < relativeUrlComp.length; i++)
		{
			remotePath = remotePath + "/";
			remotePath = remotePath + relativeUrlComp[i];
		}
		
		return remotePath;
	}
	
	public String getAbsolutUrlFromRelative(String relativeUrl, String lastUrl) {
		String url = lastUrl.replace(mRemoteBase, "");
		String diffFolders = url.substring(0, url.lastIndexOf("/")+1);
		
		if(relativeUrl.indexOf("://") > -1)
		{
			url = relativeUrl.replace("://", "://" + mRemoteBase + diffFolders);
		}
		else
		{
			url = mRemoteBase+diffFolders+relativeUrl;
		}
		
		return url;
	}
}
