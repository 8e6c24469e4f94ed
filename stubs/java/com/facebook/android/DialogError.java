// Stand-in for the Facebook Android SDK's DialogError: a dialog's failure to load.
package com.facebook.android;

/**
 * Only a no-argument constructor exists here, while the SDK's DialogError takes a message, an
 * error code and a failing URL.
 */
public class DialogError extends Throwable {
	private static final long serialVersionUID = 1L;
}
