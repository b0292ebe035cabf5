/*
 * Stand-in for the Facebook SDK's FacebookRequestError (see Session).
 */
package com.facebook;

public class FacebookRequestError {

	/**
	 * Only a message is kept, unlike the SDK's error, which also carries codes and a category.
	 */
	private final String message;

	FacebookRequestError(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		return "{FacebookRequestError: " + message + "}";
	}
}
