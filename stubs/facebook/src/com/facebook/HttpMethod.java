/*
 * Stand-in for the Facebook SDK's HttpMethod (see Session).
 */
package com.facebook;

public enum HttpMethod {
	/**
	 * The SDK's enum also has DELETE.
	 */
	GET, POST
}
