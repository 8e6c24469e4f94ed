/*
 * Supplies a local base path and a remote base URL to whoever asks for them.
 */
package com.garrelia.library.html;

public interface ActivityPathListener {
	public String getLocalBasePath();
	public String getRemoteBaseUrl();
}
