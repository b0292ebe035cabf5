/*
 * Drives the three profile screens (UserProfile, UserProfile2, UserProfile3) under Robolectric,
 * using users, curations, groups, memos and friendships that each test first sets up through post
 * calls. A screen is reached in one of two ways: open puts a user object into
 * ImaSingleton.user_info and launches the screen directly, or a click on a SearchGroupMember row
 * starts it. After either, ready waits for the friend check to finish, and the test reads the
 * views' text and visibility or taps buttons and inspects the toast or the next started Intent.
 * user_info must be set before launch.
 */
package com.calvidex.ima.user;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.calvidex.ima.ImaSingleton;
import com.calvidex.ima.ImaTestCase;
import com.calvidex.ima.R;
import com.calvidex.ima.search.SearchGroupMember;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Other users' profiles, opened as CurationMember, SearchGroupMember and ScheduleList open them. */
public class UserProfileTest extends ImaTestCase {

	/**
	 * Casts the view to TextView, so an id that is not a TextView throws ClassCastException.
	 */
	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Gives View.VISIBLE, INVISIBLE or GONE, which the tests compare against those constants.
	 */
	private static int shown(Activity screen, int id) {
		return screen.findViewById(id).getVisibility();
	}

	/** Starts the profile screen with user_info set, as its caller does, once get_user_info has answered. */
	private static <T extends Activity> T open(Class<T> screen, JSONObject user_info) throws Exception {
		ImaSingleton.getInstance().user_info = user_info;
		return ready(launch(new Intent(RuntimeEnvironment.getApplication(), screen)));
	}

	/**
	 * Neither btn_request nor layout_is_friend is visible until the screen knows whether the user
	 * is a friend, so either one showing marks the screen as loaded. Returns the same activity so
	 * calls can be chained.
	 */
	private static <T extends Activity> T ready(final T profile) {
		await(() -> shown(profile, R.id.btn_request) == View.VISIBLE || shown(profile, R.id.layout_is_friend) == View.VISIBLE);
		return profile;
	}

	/** Taps btn_request and answers the toast. */
	private static String request(Activity profile) {
		// Without the reset, a toast from an earlier tap would already count as the latest one.
		// The second request call would then stop waiting at once and read the old text.
		ShadowToast.reset();
		profile.findViewById(R.id.btn_request).performClick();
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	private static void befriend(String me, String other) throws Exception {
		post("networking/request_friend", "user_id", other, "friend_id", me);
		post("networking/respond_friend", "user_id", me, "type", "0", "request_id", other);
	}

	/** A member of my curation, from CurationMember's grid: not a friend, asked twice. */
	@Test
	public void curationMemberIsAskedOnce() throws Exception {
		// The signed-in user is the one shown as "Minji Kim" in groupMembersFriendAndMe.
		String me = signIn().getString("id");
		String other = registerUser("200002", "Jisoo Lee", "travel").getString("id");
		post("user/change_work", "user_id", other, "work_name", "Calvidex", "work_position", "Manager", "work_email", "",
				"work_phone", "", "addr", "");
		// The country prefix "KR " is dropped when dialling, as the tel:0109876543 check in
		// groupMembersFriendAndMe shows.
		post("user/change_basic", "user_id", other, "name", "Jisoo Lee", "tag1", "travel", "tag2", "", "tag3", "",
				"homepage", "", "phone", "KR 0109876543");
		// Only one curation exists, so the first ret row is the one just made.
		String curation = post("curation/set_curation", "user_id", me, "type", "0", "name", "Travel", "is_private", "0",
				"row_cnt", "30", "curation_id", "").getJSONArray("ret").getJSONObject(0).getString("id");
		post("curation/add_curation_member", "user_id", me, "type", "0", "curation_id", curation, "friend_id", other);
		// Only one member was added, so row 0 is Jisoo Lee.
		JSONObject member = post("curation/get_curation_member", "user_id", me, "curation_id", curation)
				.getJSONArray("ret").getJSONObject(0);

		UserProfile profile = open(UserProfile.class, member.getJSONObject("user_data"));
		assertEquals("Jisoo Lee", text(profile, R.id.txt_name));
		assertEquals("travel", text(profile, R.id.txt_keyword));
		// No friendship has been set up, so the friend layout stays hidden and ready has returned
		// because btn_request showed.
		assertEquals(View.GONE, shown(profile, R.id.layout_is_friend));
		// The first tap sends the request ("A friend request was made"); the second is refused
		// with "Already requested", which gives the test its name.
		assertEquals("친구 요청을 하였습니다.", request(profile));
		assertEquals("이미 요청하였습니다.", request(profile));
		// The pending request seen from the other side has me as its first row.
		assertEquals(me, post("networking/get_request_friend", "user_id", other, "last_date", "0", "row_cnt", "30")
				.getJSONArray("ret").getJSONObject(0).getString("id"));
	}

	/** The members of a group I joined, from SearchGroupMember: a friend, and myself. */
	@Test
	public void groupMembersFriendAndMe() throws Exception {
		String me = signIn().getString("id");
		String other = registerUser("200002", "Jisoo Lee", "travel").getString("id");
		post("user/change_basic", "user_id", other, "name", "Jisoo Lee", "tag1", "travel", "tag2", "", "tag3", "",
				"homepage", "", "phone", "KR 0109876543");
		// The friendship is made before the group so that the group member's profile shows a
		// friend.
		befriend(me, other);
		post("networking/make_ima_group", "user_id", other, "group_name", "Hikers", "passwd", "1234", "offset", "0", "row_cnt", "30");
		JSONObject joined = post("networking/join_ima_group", "user_id", me, "group_name", "Hikers", "passwd", "1234",
				"offset", "0", "row_cnt", "30");
		// JoinGroup opens the group's members so.
		Bundle data = new Bundle();
		data.putString("group_info_id", joined.getJSONObject("ret").getString("group_info_id"));
		data.putString("group_name", "Hikers");
		final SearchGroupMember members = Robolectric.buildActivity(SearchGroupMember.class,
				new Intent(RuntimeEnvironment.getApplication(), SearchGroupMember.class).putExtras(data)).setup().get();
		// Both members are listed: the other user at position 0 and me at position 1.
		await(() -> members.getListAdapter().getCount() == 2);

		// The arguments are view, position and row id; a null view is enough for the click
		// listener here.
		members.getListView().performItemClick(null, 0, 0);
		Intent started = nextStarted();
		assertEquals(UserProfile2.class.getName(), started.getComponent().getClassName());
		UserProfile2 friend = ready(launch(started));
		assertEquals("Jisoo Lee", text(friend, R.id.txt_name));
		// A friend gets no request button. SMS shows because a phone was saved; email stays hidden
		// because no work email was set in this test.
		assertEquals(View.GONE, shown(friend, R.id.btn_request));
		assertEquals(View.VISIBLE, shown(friend, R.id.btn_sms));
		assertEquals(View.GONE, shown(friend, R.id.btn_email));
		friend.findViewById(R.id.btn_call).performClick();
		Intent dial = nextStarted();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0109876543", dial.getDataString());
		friend.findViewById(R.id.btn_fb).performClick();
		// The Facebook link ends in the "200002" passed to registerUser.
		assertEquals("http://www.facebook.com/profile/200002", nextStarted().getDataString());

		members.getListView().performItemClick(null, 1, 1);
		UserProfile2 self = ready(launch(nextStarted()));
		assertEquals("Minji Kim", text(self, R.id.txt_name));
		// Requesting oneself is refused with a toast ("You cannot send a friend request to
		// yourself").
		assertEquals("나에게는 친구요청 할 수 없습니다.", request(self));
	}

	/** A schedule with a person of the app, from ScheduleList: asked first, a friend later. */
	@Test
	public void scheduledPersonAskedThenFriend() throws Exception {
		String me = signIn().getString("id");
		String other = registerUser("200002", "Jisoo Lee", "travel").getString("id");
		post("user/change_work", "user_id", other, "work_name", "Calvidex", "work_position", "Manager",
				"work_email", "jisoo@calvidex.example", "work_phone", "", "addr", "");
		// Schedule saves the memo as a search row's schedule button gives it: no picture.
		long todo = System.currentTimeMillis() + 86400000L;
		post("memo/set_memo", "user_id", me, "friend_id", other, "friend_type", "M", "img_url", "", "memo_id", "",
				"friend_name", "Jisoo Lee", "title", "Lunch", "content", "", "todo_date", "" + todo);
		// The memo row itself, not a user object, is the user_info that UserProfile3 opens with.
		JSONObject memo = post("memo/get_memo_list", "user_id", me, "last_date", "0", "row_cnt", "30",
				"current_date", "" + System.currentTimeMillis()).getJSONArray("ret").getJSONObject(0);

		UserProfile3 stranger = open(UserProfile3.class, memo);
		assertEquals("Jisoo Lee", text(stranger, R.id.txt_name));
		// No friendship exists yet, so the tap sends a request.
		assertEquals("친구 요청을 하였습니다.", request(stranger));

		// The other user accepts my request, the reverse of befriend.
		post("networking/respond_friend", "user_id", other, "type", "0", "request_id", me);
		// A new screen is opened because the friend check runs when the screen loads.
		UserProfile3 friend = open(UserProfile3.class, memo);
		assertEquals("travel", text(friend, R.id.txt_keyword));
		// The exact text must match, including its four trailing spaces.
		assertEquals("Calvidex Manager    ", text(friend, R.id.txt_tag_all));
		// No phone was saved for this user, so the call button stays hidden.
		assertEquals(View.GONE, shown(friend, R.id.btn_call));
		friend.findViewById(R.id.btn_email).performClick();
		assertEquals("mailto:jisoo@calvidex.example", nextStarted().getDataString());
	}

	/** Each profile screen turned while open, showing a friend whose phone has no country. */
	@Test
	public void profilesSurviveRotation() throws Exception {
		String me = signIn().getString("id");
		String id = registerUser("200002", "Jisoo Lee", "travel").getString("id");
		// The change_basic answer serves as the user object; this phone number has no country
		// prefix.
		JSONObject other = post("user/change_basic", "user_id", id, "name", "Jisoo Lee", "tag1", "travel", "tag2", "",
				"tag3", "", "homepage", "", "phone", "0109876543").getJSONObject("ret");
		befriend(me, id);
		for (Class<? extends Activity> screen : new Class[] { UserProfile.class, UserProfile2.class, UserProfile3.class }) {
			// Each pass gets its own copy, built through toString, so the tag and friend_id puts
			// do not leak from one screen into the next.
			ImaSingleton.getInstance().user_info = new JSONObject(other.toString()).put("tag", "travel")
					.put("friend_id", id);
			ActivityController<? extends Activity> turned = Robolectric.buildActivity(screen,
					new Intent(RuntimeEnvironment.getApplication(), screen)).create();
			// UserProfile turns while its friend check runs, the others once it has answered.
			if (screen != UserProfile.class) {
				// The other two screens are run to visible, and their check is awaited, before
				// they are recreated.
				ready(turned.start().resume().visible().get());
			}
			// recreate replaces the activity, so ready and the checks below use the new instance
			// that get returns.
			Activity profile = ready(turned.recreate().get());
			assertEquals("Jisoo Lee", text(profile, R.id.txt_name));
			assertEquals(View.VISIBLE, shown(profile, R.id.layout_is_friend));
			// A phone saved without its country dials whole.
			profile.findViewById(R.id.btn_call).performClick();
			assertEquals("tel:0109876543", nextStarted().getDataString());
		}
	}
}
