/*
 * Stand-in for the Facebook SDK's SessionState (see Session).
 */
package com.facebook;

public enum SessionState {
	/**
	 * Lacks the SDK's token-loaded, opening, token-updated and login-failed states.
	 */
	CREATED, OPENED, CLOSED
}
