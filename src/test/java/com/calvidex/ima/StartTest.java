/*
 * Checks the launch path. MainActivity always hands over to Home, and a saved user id is restored
 * from preferences so the buttons open their tabs directly. A user without an id is sent through
 * Facebook sign-in to Keyword, with the pressed button's action kept in ImaSingleton.
 */
package com.calvidex.ima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.facebook.Session;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends ImaTestCase {

	private Home startApp() throws Exception {
		// MainActivity finishes at once, so only the intent it started matters.
		Robolectric.buildActivity(MainActivity.class).setup();
		Intent home = nextStarted();
		assertEquals(Home.class.getName(), home.getComponent().getClassName());
		return launch(home);
	}

	@Test
	public void savedUserOpensTabs() throws Exception {
		ImaSingleton.getInstance().my_info = new org.json.JSONObject("{\"id\":\"7\"}");
		ImaSingleton.getInstance().setUserId(RuntimeEnvironment.getApplication(), "7");
		// Clearing the field after saving shows that the id checked later comes from init reading
		// the preferences, not from memory.
		ImaSingleton.getInstance().user_id = "";

		Home home = startApp();
		// With id 7 MainActivity also starts the profile refresh; the test does not wait for it.
		assertEquals("7", ImaSingleton.getInstance().user_id);
		for (int id : new int[] { R.id.btn_curation, R.id.btn_networking, R.id.btn_group, R.id.btn_ima, R.id.btn_search }) {
			assertNotNull(home.findViewById(id));
		}
		home.findViewById(R.id.btn_ima).performClick();
		assertEquals(com.calvidex.ima.user.SubTab.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void newUserSignsInFirst() throws Exception {
		Home home = startApp();
		home.findViewById(R.id.btn_curation).performClick();
		assertEquals(com.calvidex.ima.user.Keyword.class.getName(), nextStarted().getComponent().getClassName());
		// btn_curation passes action 0, and btn_group below passes 2, as wired in Home.onCreate.
		assertEquals(0, ImaSingleton.getInstance().action);
		assertTrue(ImaSingleton.getInstance().session.isOpened());
		assertTrue(Session.getActiveSession().isOpened());

		// user_id is still empty, since only Keyword registers, so this button also goes through
		// sign-in.
		home.findViewById(R.id.btn_group).performClick();
		assertEquals(com.calvidex.ima.user.Keyword.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals(2, ImaSingleton.getInstance().action);
	}
}
