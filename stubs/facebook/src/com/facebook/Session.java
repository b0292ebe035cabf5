/*
 * Stand-in for the Facebook SDK's Session, a sign-in service that is not rebuilt here: a session
 * opens at once as the user in stubs/facebook/facebook.json. Only the members the app calls.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;

public class Session {

	private static Session activeSession;

	private SessionState state = SessionState.CREATED;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		activeSession = new Session();
		activeSession.state = SessionState.OPENED;
		// The callback runs before this returns and allowLoginUI is ignored; the SDK returns null
		// when it is false and no token is cached.
		callback.call(activeSession, activeSession.state, null);
		return activeSession;
	}

	/**
	 * Takes the result of the SDK's login screen, which opens the session. The stand-in opens at
	 * once and shows no login screen, so there is no result for it to take.
	 */
	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED;
	}

	public boolean isClosed() {
		return state == SessionState.CLOSED;
	}
}
