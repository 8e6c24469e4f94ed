// Stand-in for the Facebook Android SDK's FacebookError: an error the server reports.
package com.facebook.android;

/**
 * Only a no-argument constructor exists here; the SDK's FacebookError is built from a message,
 * optionally with a type and code.
 */
public class FacebookError extends RuntimeException {
	private static final long serialVersionUID = 1L;
}
