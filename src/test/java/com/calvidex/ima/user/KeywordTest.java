/*
 * Tests the Keyword sign-up screen that Home opens for a user not yet registered: a progress
 * dialog shows while the Facebook profile loads, and the name field is then filled from it. Saving
 * with at least one keyword registers the user, keeps the result in ImaSingleton, starts the tab
 * screen of the Home button first tapped and leaves a post on the user's Facebook feed. Saving
 * with no keyword sends nothing, and a failed profile request leaves the name empty.
 */
package com.calvidex.ima.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;

import com.calvidex.ima.Home;
import com.calvidex.ima.ImaSingleton;
import com.calvidex.ima.ImaTestCase;
import com.calvidex.ima.R;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class KeywordTest extends ImaTestCase {

	private Keyword openKeyword(int button) throws Exception {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		home.findViewById(button).performClick();
		final Keyword keyword = launch(nextStarted());
		// The dialog is read right after launch, before the profile answer dismisses it.
		assertEquals("Wait...", String.valueOf(shadowOfDialog().getMessage()));
		// The name arrives asynchronously from the Facebook profile request.
		await(() -> ((EditText) keyword.findViewById(R.id.edit_name)).getText().length() > 0);
		assertEquals("Minji Kim", ((EditText) keyword.findViewById(R.id.edit_name)).getText().toString());
		return keyword;
	}

	private static org.robolectric.shadows.ShadowProgressDialog shadowOfDialog() {
		return org.robolectric.Shadows.shadowOf((ProgressDialog) ShadowDialog.getLatestDialog());
	}

	@Test
	public void signUpRegistersAndOpensTheTab() throws Exception {
		final Keyword keyword = openKeyword(R.id.btn_networking);
		((EditText) keyword.findViewById(R.id.edit_keyword2)).setText(" design ");
		keyword.findViewById(R.id.btn_save).performClick();
		await(() -> keyword.isFinishing());

		ImaSingleton ima = ImaSingleton.getInstance();
		assertEquals("design", ima.my_info.getString("tag2"));
		assertEquals("100001", ima.my_info.getString("facebook_id"));
		assertFalse(ima.user_id.isEmpty());
		ImaSingleton saved = ImaSingleton.getInstance();
		// user_id is cleared and init called again, so the id it ends with must come from what the
		// app stored at sign-up.
		saved.user_id = "";
		saved.init(RuntimeEnvironment.getApplication());
		assertEquals(ima.my_info.getString("id"), saved.user_id);

		Intent next = nextStarted();
		// Home's networking button leads, after sign-up, to the networking tabs.
		assertEquals(com.calvidex.ima.networking.SubTab.class.getName(), next.getComponent().getClassName());

		final Response[] feed = new Response[1];
		// The feed is read back through a Facebook SDK request; its single post carries the
		// landing link.
		Request.newGraphPathRequest(Session.getActiveSession(), "100001/feed", r -> feed[0] = r).executeAsync();
		await(() -> feed[0] != null);
		JSONArray posts = feed[0].getGraphObject().getInnerJSONObject().getJSONArray("data");
		assertEquals(1, posts.length());
		assertEquals("http://www.app.example/landing.php", posts.getJSONObject(0).getString("link"));
	}

	@Test
	public void noKeywordSendsNothing() throws Exception {
		Keyword keyword = openKeyword(R.id.btn_curation);
		keyword.findViewById(R.id.btn_save).performClick();
		// The refusal happens before any request, so my_info stays null and no user_id is set.
		assertEquals("키워드는 하나 이상 꼭 입력하세요.", ShadowToast.getTextOfLatestToast());
		assertFalse(keyword.isFinishing());
		assertNull(ImaSingleton.getInstance().my_info);
		assertTrue(ImaSingleton.getInstance().user_id.isEmpty());
	}

	/** The Facebook session has expired, so the profile request answers no user. */
	@Test
	public void failedProfileLeavesNameEmpty() throws Exception {
		// Clearing the singleton's session makes the profile request answer no user; the dialog
		// still closes.
		ImaSingleton.getInstance().session = null;
		final Keyword keyword = launch(new Intent(RuntimeEnvironment.getApplication(), Keyword.class));
		await(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("", ((EditText) keyword.findViewById(R.id.edit_name)).getText().toString());
	}
}
