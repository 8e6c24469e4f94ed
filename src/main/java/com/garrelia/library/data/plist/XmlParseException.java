/*
 * Checked exception that Plist.load throws when a file holds no property list.
 */
package com.garrelia.library.data.plist;

/**
 * Thrown by Plist.load for a file that holds no property list.
 */
public class XmlParseException extends Exception {

	/**
	 * cause is null when the parser gave no root.
	 */
	public XmlParseException(String message, Throwable cause) {
		super(message, cause);
	}
}
