package com.calvidex.ima.curation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.calvidex.ima.Home;
import com.calvidex.ima.ImaSingleton;
import com.calvidex.ima.ImaTestCase;
import com.calvidex.ima.R;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Ways through the curation screens, and setup data posted as the app posts it. */
abstract class CurationCase extends ImaTestCase {

	static String me() {
		// Stays empty until signIn or another registration sets it.
		return ImaSingleton.getInstance().user_id;
	}

	/** Opens the curation tabs from Home's btn_curation and starts the tab with the tag. */
	static <T extends Activity> T openTab(String tag) throws Exception {
		// Needs a signed-in user: with an empty user_id the click starts Keyword instead of
		// SubTab, and the launch below gets the wrong type.
		Home home = launch(new Intent(org.robolectric.RuntimeEnvironment.getApplication(), Home.class));
		home.findViewById(R.id.btn_curation).performClick();
		SubTab tabs = launch(nextStarted());
		// Robolectric's TabHost keeps each tab's intent without starting it: start it as the tab would.
		TabHost.TabSpec spec = ((ShadowTabHost) Shadow.extract(tabs.getTabHost())).getSpecByTag(tag);
		return launch(((ShadowTabHost.ShadowTabSpec) Shadow.extract(spec)).getContentAsIntent());
	}

	/** Waits until the screen's list is loaded. */
	static void loaded(final Activity screen) {
		// The screens hide progressBar when their list request ends; a screen without that view
		// throws NullPointerException here.
		await(() -> screen.findViewById(R.id.progressBar).getVisibility() == View.GONE);
	}

	static int rows(ListActivity screen) {
		return screen.getListAdapter().getCount();
	}

	/** The view of the list's (or grid's) row as its adapter makes it. */
	static View row(AdapterView<?> list, int position) {
		// Passing no convertView makes the adapter build a fresh row, so the text is what the
		// adapter binds now.
		return list.getAdapter().getView(position, null, list);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static String text(ListActivity screen, int position, int id) {
		return text(row(screen.getListView(), position), id);
	}

	static void tap(AdapterView<?> list, int position) {
		// Passes a null view and the position as the id, so a listener that reads the clicked view
		// gets null.
		list.performItemClick(null, position, position);
	}

	static void tap(ListActivity screen, int position) {
		tap(screen.getListView(), position);
	}

	/** Scrolls to the list's last row, which asks for the next page. */
	static void scrollDown(ListActivity screen) {
		screen.getListView().setSelection(rows(screen) - 1);
		// await with a condition that is always true idles the main looper once, running whatever
		// the selection posted.
		await(() -> true);
	}

	/** Types the topic into edit_name and presses btn_save. */
	static void save(Activity screen, String name) {
		((EditText) screen.findViewById(R.id.edit_name)).setText(name);
		screen.findViewById(R.id.btn_save).performClick();
	}

	/** Waits until the latest dialog (the "Wait..." of a request) has closed. */
	static void settled() {
		// getLatestDialog is null if no dialog was ever shown, and then this throws.
		await(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	/** Types the text into edit_search and presses btn_search. */
	static void search(Activity screen, String text) {
		((EditText) screen.findViewById(R.id.edit_search)).setText(text);
		screen.findViewById(R.id.btn_search).performClick();
		loaded(screen);
	}

	/** Opens the form with btn_my: an empty and a 41-character topic each get their toast, and stay. */
	static void assertNameChecked(Activity screen) {
		screen.findViewById(R.id.btn_my).performClick();
		// Three spaces must count as an empty topic; the 41-character topic below is one over the
		// 40-character limit.
		save(screen, "   ");
		assertEquals("큐레이션 주제를 입력하세요.", ShadowToast.getTextOfLatestToast());
		save(screen, "12345678901234567890123456789012345678901");
		assertEquals("40자 이내로 주제를 입력하세요.", ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());
	}

	/** Presses OK on the latest alert dialog. */
	static void ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** The "data" list at a path of the Facebook stand-in (empty when there is none). */
	static JSONArray graph(String path) throws Exception {
		final Response[] answer = new Response[1];
		// Runs asynchronously; await idles the main looper until the callback has stored the
		// answer.
		Request.newGraphPathRequest(Session.getActiveSession(), path, r -> answer[0] = r).executeAsync();
		await(() -> answer[0] != null);
		// An error returns an empty array, so a missing path reads as no data.
		return answer[0].getError() != null ? new JSONArray() : answer[0].getGraphObject().getInnerJSONObject().getJSONArray("data");
	}

	/** The message of the last post to the Facebook feed of the id. */
	static String lastPost(String id) throws Exception {
		JSONArray posts = graph(id + "/feed");
		// The last element of data is taken as the latest post; an empty feed throws
		// JSONException.
		return posts.getJSONObject(posts.length() - 1).getString("message");
	}

	/** Registers a user who asks me to be friends, and accepts. */
	static JSONObject friend(String facebook_id, String name) throws Exception {
		JSONObject friend = registerUser(facebook_id, name, "design");
		post("networking/request_friend", "user_id", friend.getString("id"), "friend_id", me());
		post("networking/respond_friend", "user_id", me(), "request_id", friend.getString("id"), "type", "0");
		return friend;
	}

	/** Makes a curation of the user (a request to the group when there is one) and answers its id. */
	static String curation(String user_id, String name, String group_info_id) throws Exception {
		// group_info_id is sent as empty text when null, and the new id is read from the first
		// element of ret.
		return post("curation/set_curation", "user_id", user_id, "type", group_info_id == null ? "0" : "1", "name", name,
				"group_info_id", group_info_id == null ? "" : group_info_id, "is_private", "0", "row_cnt", "1")
				.getJSONArray("ret").getJSONObject(0).getString("id");
	}

	/** Adds the Facebook friend to the curation as user_id. */
	static JSONObject addFacebookMember(String user_id, String curation_id, String facebook_id, String name) throws Exception {
		// type 1 with relation_key holding the Facebook id adds a Facebook friend as a member. The
		// whole answer is returned, err included.
		return post("curation/add_curation_member", "user_id", user_id, "type", "1", "curation_id", curation_id,
				"friend_name", name, "friend_img_url", "", "relation_key", facebook_id);
	}

	/**
	 * Syncs my Facebook groups (me/groups of the stand-in) as PublicGroup sends them, and answers my
	 * group row (as group/get_group_list gives it) of the first one.
	 */
	static JSONObject facebookGroup() throws Exception {
		JSONArray groups = graph("me/groups");
		// Fields are numbered from 1; for example, two groups send fb_group_key1, name1, is_admin1
		// and fb_group_key2, name2, is_admin2, with cnt 2.
		List<String> form = new ArrayList<String>(Arrays.asList("user_id", me(), "cnt", "" + groups.length(), "is_end", "1"));
		for (int i = 0; i < groups.length(); i++) {
			JSONObject group = groups.getJSONObject(i);
			form.addAll(Arrays.asList("fb_group_key" + (i + 1), group.getString("id"), "name" + (i + 1), group.getString("name"),
					"is_admin" + (i + 1), group.optBoolean("administrator") ? "1" : "0"));
		}
		JSONArray mine = post("group/sync_facebook_group", form.toArray(new String[0])).getJSONArray("ret");
		// Looks for the row whose fb_group_key matches the first Facebook group; with no Facebook
		// groups or no match, getJSONObject throws.
		for (int i = 0;; i++) {
			if (mine.getJSONObject(i).getString("fb_group_key").equals(groups.getJSONObject(0).getString("id"))) {
				return mine.getJSONObject(i);
			}
		}
	}

	/** Makes an app group of the user, as MakeGroup does, and answers its id. */
	static String imaGroup(String user_id, String name) throws Exception {
		// Every group made this way gets the same fixed password.
		return post("networking/make_ima_group", "user_id", user_id, "group_name", name, "passwd", "1234")
				.getJSONArray("ret").getJSONObject(0).getString("id");
	}

	static void assertStarted(Class<?> screen, Intent intent) {
		assertEquals(screen.getName(), intent.getComponent().getClassName());
	}

	/** Leaves an active Facebook session that is not open, as a login that never finished does. */
	static void unopenedSession() {
		// A new Session is created but never opened, as after a login that did not finish. It is
		// written straight into the private static field.
		ReflectionHelpers.setStaticField(Session.class, "activeSession", new Session());
	}

	@After
	public void forgetSession() {
		// Without this, the session opened by signIn would stay active for the next test in the
		// same JVM.
		ReflectionHelpers.setStaticField(Session.class, "activeSession", null);
	}
}
