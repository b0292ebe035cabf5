/*
 * Drives the My info tabs against the server: the profile with its three edit screens, curations
 * by others that include me, and incoming friend requests. openTab answers an ActivityController
 * so a test can pause, stop and later restart the profile around the edit screens that cover it.
 * loaded waits for the progress bar to hide and for a given row count, and the paging tests check
 * that a failed page loads on a later scroll. What the screens saved is read back from the server
 * with post.
 */
package com.calvidex.ima.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.calvidex.ima.Home;
import com.calvidex.ima.ImaSingleton;
import com.calvidex.ima.ImaTestCase;
import com.calvidex.ima.R;

import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

/** The "My info" tab host (Home's btn_ima): my profile and its edits, curations that include me, friend requests. */
public class MyInfoTest extends ImaTestCase {

	/**
	 * Opens user.SubTab from Home's btn_ima, as the app does, and starts the screen of its tab
	 * (Robolectric's TabHost keeps each tab's intent without starting it).
	 */
	@SuppressWarnings("unchecked")
	static <T extends Activity> ActivityController<T> openTab(String tag) throws Exception {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		home.findViewById(R.id.btn_ima).performClick();
		SubTab tabs = launch(nextStarted());
		TabHost.TabSpec spec = ((ShadowTabHost) Shadow.extract(tabs.getTabHost())).getSpecByTag(tag);
		Intent intent = ((ShadowTabHost.ShadowTabSpec) Shadow.extract(spec)).getContentAsIntent();
		// The activity class is read from the tab's intent; the caller names the expected type,
		// and a mismatch only fails where the caller uses the result as that type.
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		// setup takes the activity through create, start and resume.
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** Starts the screen that a tap on the button of the tab's activity opens. */
	private static <T extends Activity> T tap(Activity screen, int button) throws Exception {
		screen.findViewById(button).performClick();
		return launch(nextStarted());
	}

	private static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static void type(Activity screen, int id, String value) {
		((EditText) screen.findViewById(id)).setText(value);
	}

	@Test
	public void editsShowOnMyProfile() throws Exception {
		JSONObject me = signIn();
		ActivityController<MyProfile> tab = openTab("tab_2");
		MyProfile profile = tab.get();
		assertEquals("Minji Kim", text(profile, R.id.txt_name));
		assertEquals("design", text(profile, R.id.txt_keyword));
		// The profile is paused and stopped while the edit screens cover it, so the later restart
		// and resume reload it with the saved edits.
		tab.pause().stop();

		final ChangeBasic basic = tap(profile, R.id.btn_basic);
		assertEquals("Minji Kim", text(basic, R.id.edit_name));
		type(basic, R.id.edit_name, " Minji Park ");
		// With keyword 1 cleared and keyword 3 set, the profile's keyword line later shows only
		// ux.
		type(basic, R.id.edit_keyword1, "");
		type(basic, R.id.edit_keyword3, "ux");
		type(basic, R.id.edit_phone, "0101234567");
		basic.findViewById(R.id.btn_save).performClick();
		// Each edit screen finishes itself once its save is accepted.
		await(() -> basic.isFinishing());

		final ChangeSchool school = tap(profile, R.id.btn_school);
		type(school, R.id.edit_coll, "Hanguk University");
		type(school, R.id.edit_major, "Design");
		school.findViewById(R.id.btn_save).performClick();
		await(() -> school.isFinishing());

		final ChangeWork work = tap(profile, R.id.btn_work);
		type(work, R.id.edit_work_name, "Calvidex");
		type(work, R.id.edit_work_position, "Designer");
		type(work, R.id.edit_work_email, "minji@calvidex.example");
		work.findViewById(R.id.btn_save).performClick();
		await(() -> work.isFinishing());

		tab.restart().resume();
		assertEquals("Minji Park", text(profile, R.id.txt_name));
		assertEquals("ux", text(profile, R.id.txt_keyword));
		// The work line joins the company and position with a space.
		assertEquals("Calvidex Designer", text(profile, R.id.txt_work));

		// The server kept every field, and ChangeBasic opens again on the number alone.
		JSONObject saved = post("user/get_user_info", "user_id", me.getString("id"), "friend_id", me.getString("id"))
				.getJSONObject("ret");
		// The phone is stored as country, a space and the number, while the edit screen shows the
		// number alone.
		assertEquals("KR 0101234567", saved.getString("phone"));
		assertEquals("Hanguk University", saved.getString("edu_coll"));
		assertEquals("minji@calvidex.example", saved.getString("work_email"));
		assertEquals("0101234567", text(tap(profile, R.id.btn_basic), R.id.edit_phone));
	}

	@Test
	public void basicNeedsName() throws Exception {
		signIn();
		MyProfile profile = MyInfoTest.<MyProfile>openTab("tab_2").get();
		ChangeBasic basic = tap(profile, R.id.btn_basic);
		type(basic, R.id.edit_name, "  ");
		// A blank name is refused before any request: the screen stays open and my_info keeps the
		// old name.
		basic.findViewById(R.id.btn_save).performClick();
		assertEquals("이름은 필수항목입니다.", ShadowToast.getTextOfLatestToast());
		assertFalse(basic.isFinishing());
		assertEquals("Minji Kim", ImaSingleton.getInstance().my_info.getString("name"));
	}

	private static <T extends ListActivity> T loaded(final T screen, final int rows) {
		// Checking the count as well as the bar lets a caller wait for a given page, such as 31
		// rows once the second page arrives.
		await(() -> screen.findViewById(R.id.progressBar).getVisibility() == View.GONE
				&& screen.getListAdapter().getCount() == rows);
		return screen;
	}

	/** The row of the list as its adapter makes it. */
	private static View row(ListActivity screen, int position) {
		return screen.getListAdapter().getView(position, null, screen.getListView());
	}

	/** Curations "Topic 1" to "Topic <n>" of Jisoo Lee, each with me in it. */
	private static void curationsWithMe(String me, int n) throws Exception {
		// The curator registers with two tags, which the rows show as "travel, food".
		String curator = post("user/register", "facebook_id", "200002", "name", "Jisoo Lee", "tag1", "travel",
				"tag2", "food", "locale", "ko_KR").getJSONObject("ret").getString("id");
		for (int i = 1; i <= n; i++) {
			String curation = post("curation/set_curation", "user_id", curator, "type", "0", "name", "Topic " + i,
					"is_private", "0", "row_cnt", "30", "curation_id", "").getJSONArray("ret").getJSONObject(0).getString("id");
			post("curation/add_curation_member", "user_id", curator, "type", "0", "curation_id", curation, "friend_id", me);
		}
	}

	@Test
	public void curationsThatIncludeMe() throws Exception {
		String me = signIn().getString("id");
		// 31 curations: a page of 30 and one more; newest first, so Topic 31 leads and Topic 1 is
		// alone on page two.
		curationsWithMe(me, 31);
		// My own curation with me in it is not one of them.
		String mine = post("curation/set_curation", "user_id", me, "type", "0", "name", "Mine", "is_private", "0",
				"row_cnt", "30", "curation_id", "").getJSONArray("ret").getJSONObject(0).getString("id");
		post("curation/add_curation_member", "user_id", me, "type", "0", "curation_id", mine, "friend_id", me);

		GetCurationMe list = loaded(MyInfoTest.<GetCurationMe>openTab("tab_3").get(), 30);
		View first = row(list, 0);
		assertEquals("Topic 31", text(first, R.id.txt_curation_name));
		assertEquals("Jisoo Lee", text(first, R.id.txt_name));
		assertEquals("travel, food", text(first, R.id.txt_tag));
		// Only the date's length, 10 characters, is checked, since its value depends on when the
		// test runs.
		assertEquals(10, text(first, R.id.txt_curation_date).length());

		// Scrolled to the end, the list asks for the next page.
		toListEnd(list.getListView());
		loaded(list, 31);
		assertEquals("Topic 1", text(row(list, 30), R.id.txt_curation_name));
	}

	@Test
	public void curationPageThatFailedLoadsOnTheNextScroll() throws Exception {
		curationsWithMe(signIn().getString("id"), 31);
		pageAfterFailure(loaded(MyInfoTest.<GetCurationMe>openTab("tab_3").get(), 30), "item/get_curation_me", 31);
	}

	@Test
	public void friendRequestPageThatFailedLoadsOnTheNextScroll() throws Exception {
		String me = signIn().getString("id");
		// 31 requesters with ids 200010 to 200040, one more than a page.
		for (int i = 10; i <= 40; i++) {
			post("networking/request_friend", "user_id", registerUser("2000" + i, "User " + i, "travel").getString("id"),
					"friend_id", me);
		}
		pageAfterFailure(loaded(MyInfoTest.<RequestedFriend>openTab("tab_4").get(), 30),
				"networking/get_request_friend", 31);
	}

	@Test
	public void friendRequestsAcceptedAndRejected() throws Exception {
		String me = signIn().getString("id");
		String first = registerUser("200002", "Jisoo Lee", "travel").getString("id");
		String second = registerUser("200003", "Hyun Park", "music").getString("id");
		post("networking/request_friend", "user_id", first, "friend_id", me);
		post("networking/request_friend", "user_id", second, "friend_id", me);

		RequestedFriend list = loaded(MyInfoTest.<RequestedFriend>openTab("tab_4").get(), 2);
		// Newest request first, so the second requester is at row 0.
		View newest = row(list, 0);
		assertEquals("Hyun Park", text(newest, R.id.txt_name));
		assertEquals("music", text(newest, R.id.txt_tag_all));
		// Accepting removes the row and makes the two users friends.
		newest.findViewById(R.id.btn_ok).performClick();
		loaded(list, 1);
		assertEquals(1, friend(me, second));

		View other = row(list, 0);
		assertEquals("Jisoo Lee", text(other, R.id.txt_name));
		other.findViewById(R.id.btn_delete).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(list.getString(R.string.t_delete_friend), shadowOf(dialog).getMessage().toString());
		// Deleting asks for confirmation; its positive button rejects the request, leaving no
		// friendship and no pending request.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		loaded(list, 0);
		assertEquals(0, friend(me, first));
		assertEquals(0, post("networking/get_request_friend", "user_id", me, "last_date", "0", "row_cnt", "30").getInt("cnt"));
	}

	private static int friend(String me, String other) throws Exception {
		return post("user/get_user_info", "user_id", me, "friend_id", other).getJSONObject("ret").getInt("is_friend");
	}

	/** My phone saved without its country, and no locale from Facebook: the number opens and saves. */
	@Test
	public void basicWithoutCountry() throws Exception {
		String me = signIn().getString("id");
		// The phone is saved without a country and my_info's locale is cleared, so ChangeBasic has
		// no country from either source.
		ImaSingleton.getInstance().my_info = post("user/change_basic", "user_id", me, "name", "Minji Kim", "tag1", "design",
				"tag2", "", "tag3", "", "homepage", "", "phone", "0101234567").getJSONObject("ret").put("locale", "");
		final ChangeBasic basic = launch(new Intent(RuntimeEnvironment.getApplication(), ChangeBasic.class));
		assertEquals("0101234567", text(basic, R.id.edit_phone));
		basic.findViewById(R.id.btn_save).performClick();
		await(() -> basic.isFinishing());
		// With no locale, the save prefixes the device's default country and a space.
		assertEquals(Locale.getDefault().getCountry() + " 0101234567", ImaSingleton.getInstance().my_info.getString("phone"));
	}
}
