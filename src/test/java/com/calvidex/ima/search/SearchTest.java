/*
 * Covers the four search screens: the ranking, friends and all-curations tabs reached from Home's
 * search button, and the group-member list opened with a group id. Each test seeds users,
 * friendships, curations or groups through post, opens a screen and waits with loaded until its
 * progress bar hides after a page request. search types into the field and taps search, row builds
 * a row view straight from the adapter, and tap and tapButton answer the intent that a row or its
 * button starts. The last four tests share searchTwiceThenPageAfterFailure to check a double tap
 * of search and a next page that fails once.
 */
package com.calvidex.ima.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.calvidex.ima.ImaSingleton;
import com.calvidex.ima.ImaTestCase;
import com.calvidex.ima.MainActivity;
import com.calvidex.ima.R;
import com.calvidex.ima.curation.CurationMember;
import com.calvidex.ima.curation.SelectMyCuration;
import com.calvidex.ima.memo.Schedule;
import com.calvidex.ima.user.UserProfile2;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

public class SearchTest extends ImaTestCase {

	/** From the app's start: Home's search button, then the screen of the search tab with this tag. */
	private static <T extends ListActivity> T openTab(String tag) throws Exception {
		// MainActivity's first started intent is launched as the home screen that holds the search
		// button.
		Robolectric.buildActivity(MainActivity.class).setup();
		Activity home = launch(nextStarted());
		home.findViewById(R.id.btn_search).performClick();
		SubTab tabs = launch(nextStarted());
		// The tab is chosen by its tag rather than by the current tab, so any of the search tabs
		// can be opened.
		TabHost.TabSpec spec = shadowOf(tabs.getTabHost()).getSpecByTag(tag);
		ShadowTabHost.ShadowTabSpec content = Shadow.extract(spec);
		return loaded(launch(content.getContentAsIntent()));
	}

	/** Waits until the screen's page request has come back. */
	private static <T extends ListActivity> T loaded(final T screen) {
		await(() -> screen.findViewById(R.id.progressBar).getVisibility() == View.GONE);
		return screen;
	}

	/** Types the text into the search field and taps search; answers the rows found. */
	private static int search(ListActivity screen, String text) {
		((EditText) screen.findViewById(R.id.edit_search)).setText(text);
		screen.findViewById(R.id.btn_search).performClick();
		return loaded(screen).getListAdapter().getCount();
	}

	private static View row(ListActivity screen, int position) {
		ListView list = screen.getListView();
		// Asking the adapter for the view with no convertView builds a fresh row without the list
		// being laid out.
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Taps the row and answers the screen that it starts. */
	private static Intent tap(ListActivity screen, int position) {
		ListView list = screen.getListView();
		list.performItemClick(row(screen, position), position, position);
		return nextStarted();
	}

	private static Intent tapButton(ListActivity screen, int position, int button) {
		row(screen, position).findViewById(button).performClick();
		return nextStarted();
	}

	private static void assertStarts(Class<?> screen, Intent intent) {
		assertEquals(screen.getName(), intent.getComponent().getClassName());
	}

	/** Makes the two users friends as the app does: a request, then its acceptance. */
	private static void befriend(String from, String to) throws Exception {
		post("networking/request_friend", "user_id", from, "friend_id", to);
		JSONObject request = post("networking/get_request_friend", "user_id", to, "last_date", "0", "row_cnt", "30")
				.getJSONArray("ret").getJSONObject(0);
		// type 0 accepts the request; the request id is read from the receiver's first pending
		// request, so befriend expects no other request pending for that user.
		post("networking/respond_friend", "user_id", to, "type", "0", "request_id", request.getString("id"));
	}

	@Test
	public void rankingListsSearchesAndOpensUsers() throws Exception {
		signIn();
		String jisoo = registerUser("200001", "Jisoo Park", "music").getString("id");
		registerUser("200002", "Hana Lee", "travel");

		SearchRanking ranking = openTab("tab_2");
		// Three rows: the signed-in user and the two registered ones.
		assertEquals(3, ranking.getListAdapter().getCount());
		// The spaces around the query are dropped, and only one user has the tag music.
		assertEquals(1, search(ranking, " music "));
		View row = row(ranking, 0);
		assertEquals("Jisoo Park", text(row, R.id.txt_name));
		assertEquals("music", text(row, R.id.txt_tag_all));
		// Ranking rows hide the schedule button, unlike the friends list, where it opens a
		// schedule.
		assertEquals(View.INVISIBLE, row.findViewById(R.id.btn_schedule).getVisibility());

		assertStarts(UserProfile2.class, tap(ranking, 0));
		// A row tap stores the tapped user in the singleton's user_info before the profile opens.
		assertEquals(jisoo, ImaSingleton.getInstance().user_info.getString("id"));
		Intent curation = tapButton(ranking, 0, R.id.btn_curation);
		assertStarts(SelectMyCuration.class, curation);
		assertEquals(jisoo, curation.getStringExtra("friend_id"));
		// From ranking the curation picker gets friend_type "0", a string extra.
		assertEquals("0", curation.getStringExtra("friend_type"));

		assertEquals(0, search(ranking, "nobody"));
		// A search that finds nothing shows no toast.
		assertNull(ShadowToast.getTextOfLatestToast());
		// A query of only a space counts as no query and brings all three users back.
		assertEquals(3, search(ranking, " "));
	}

	@Test
	public void rankingLoadsTheNextPageAtTheEnd() throws Exception {
		signIn();
		String last = null;
		// 31 users plus the signed-in one make 32: a page of 30 and two more.
		for (int i = 0; i < 31; i++) {
			// "3000" + i gives ids from "30000" for i = 0 to "300030" for i = 30, all different.
			last = registerUser("3000" + i, "User " + i, "tag" + i).getString("id");
		}
		SearchRanking ranking = openTab("tab_2");
		assertEquals(30, ranking.getListAdapter().getCount());
		// Selecting row 29, the last of the first page, reaches the list end and loads the second
		// page.
		ranking.getListView().setSelection(29);
		await(() -> ranking.getListAdapter().getCount() == 32);
		// The last row, position 31, is the user registered last.
		assertStarts(UserProfile2.class, tap(ranking, 31));
		assertEquals(last, ImaSingleton.getInstance().user_info.getString("id"));
	}

	@Test
	public void myFriendsListsSearchesAndOffersCurationAndSchedule() throws Exception {
		String me = signIn().getString("id");
		String jisoo = registerUser("200001", "Jisoo Park", "music").getString("id");
		String hana = registerUser("200002", "Hana Lee", "travel").getString("id");
		String asked = registerUser("200003", "Jiwon Choi", "film").getString("id");
		registerUser("200004", "Jinu Kang", "food");
		befriend(me, jisoo);
		befriend(hana, me);
		// An unanswered request makes no friend, so this user is neither listed nor found below.
		post("networking/request_friend", "user_id", me, "friend_id", asked);

		SearchMyFriend friends = openTab("tab_3");
		// Both friendships count whichever side asked; the user never asked is not listed.
		assertEquals(2, friends.getListAdapter().getCount());
		// The search ignores letter case: lower case finds the capitalised name.
		assertEquals(1, search(friends, "jisoo"));
		assertEquals("Jisoo Park", text(row(friends, 0), R.id.txt_name));

		assertStarts(UserProfile2.class, tap(friends, 0));
		assertEquals(jisoo, ImaSingleton.getInstance().user_info.getString("id"));
		Intent schedule = tapButton(friends, 0, R.id.btn_schedule);
		assertStarts(Schedule.class, schedule);
		assertEquals(jisoo, schedule.getStringExtra("friend_id"));
		// From the friends list the schedule opens with friend_type "M" and the friend's name.
		assertEquals("M", schedule.getStringExtra("friend_type"));
		assertEquals("Jisoo Park", schedule.getStringExtra("friend_name"));
		Intent curation = tapButton(friends, 0, R.id.btn_curation);
		assertStarts(SelectMyCuration.class, curation);
		assertEquals(jisoo, curation.getStringExtra("friend_id"));

		assertEquals(0, search(friends, "Jiwon"));
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void allCurationsListsSearchesAndOpensABoard() throws Exception {
		String me = signIn().getString("id");
		String jisoo = registerUser("200001", "Jisoo Park", "music").getString("id");
		// Two public curations by different users; the tab lists both.
		post("curation/set_curation", "user_id", me, "type", "0", "name", "Seoul cafes", "is_private", "0",
				"row_cnt", "30", "curation_id", "");
		JSONObject jazz = post("curation/set_curation", "user_id", jisoo, "type", "0", "name", "Jazz records",
				"is_private", "0", "row_cnt", "30", "curation_id", "").getJSONArray("ret").getJSONObject(0);

		SearchAllCuration curations = openTab("tab_4");
		assertEquals(2, curations.getListAdapter().getCount());
		// The curation name matches regardless of letter case.
		assertEquals(1, search(curations, "jazz"));
		View row = row(curations, 0);
		assertEquals("Jazz records", text(row, R.id.txt_curation));
		assertEquals("Jisoo Park", text(row, R.id.txt_name));

		Intent board = tap(curations, 0);
		assertStarts(CurationMember.class, board);
		Bundle extras = board.getExtras();
		assertEquals("Jazz records", extras.getString("curation_name"));
		// Here type is an int extra, while friend_type on the other screens is a string.
		assertEquals(0, extras.getInt("type"));
		assertEquals(jazz.getString("id"), extras.getString("curation_id"));

		assertEquals(0, search(curations, "opera"));
		assertNull(ShadowToast.getTextOfLatestToast());
		// The clear button empties the field and reloads the full list.
		curations.findViewById(R.id.btn_clear).performClick();
		assertEquals(2, loaded(curations).getListAdapter().getCount());
		assertEquals("", ((EditText) curations.findViewById(R.id.edit_search)).getText().toString());
	}

	@Test
	public void groupMembersListsSearchesAndOpensAProfile() throws Exception {
		String me = signIn().getString("id");
		String jisoo = registerUser("200001", "Jisoo Park", "music").getString("id");
		registerUser("200002", "Hana Lee", "travel");
		post("networking/make_ima_group", "user_id", jisoo, "group_name", "Hiking club", "passwd", "",
				"offset", "0", "row_cnt", "30");
		JSONObject joined = post("networking/join_ima_group", "user_id", me, "group_name", "Hiking club",
				"passwd", "", "offset", "0", "row_cnt", "30").getJSONObject("ret");

		// As JoinGroup opens it after a join.
		Bundle data = new Bundle();
		data.putString("group_info_id", joined.getString("group_info_id"));
		data.putString("group_name", "Hiking club");
		SearchGroupMember members = loaded(launch(new Intent(RuntimeEnvironment.getApplication(), SearchGroupMember.class)
				.putExtras(data)));
		// The title is built from the group_name extra; the list holds the owner and the user who
		// joined.
		assertEquals("Hiking club's Members", text(members.getWindow().getDecorView(), R.id.txt_title));
		assertEquals(2, members.getListAdapter().getCount());
		// "park" matches the owner's name in any letter case.
		assertEquals(1, search(members, "park"));

		assertStarts(UserProfile2.class, tap(members, 0));
		assertEquals(jisoo, ImaSingleton.getInstance().user_info.getString("id"));

		// The other registered user never joined, so no member matches.
		assertEquals(0, search(members, "Hana"));
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Taps search twice at once: the first page shows once. Then the next page fails once at the
	 * list end, and scrolling there again loads it.
	 */
	private static void searchTwiceThenPageAfterFailure(ListActivity screen, String path, int rows) {
		// The two taps come back to back with no wait, so the second request starts while the
		// first is pending; settle lets both finish before the count.
		screen.findViewById(R.id.btn_search).performClick();
		screen.findViewById(R.id.btn_search).performClick();
		settle();
		assertEquals(30, screen.getListAdapter().getCount());
		pageAfterFailure(screen, path, rows);
	}

	@Test
	public void rankingShowsASearchOnceAndPagesOnAfterAFailure() throws Exception {
		signIn();
		for (int i = 0; i < 31; i++) {
			registerUser("3000" + i, "User " + i, "tag" + i);
		}
		// 32 rows in all: the 31 registered users plus the signed-in one.
		searchTwiceThenPageAfterFailure(openTab("tab_2"), "search/search_all_user", 32);
	}

	@Test
	public void myFriendsShowASearchOnceAndPageOnAfterAFailure() throws Exception {
		String me = signIn().getString("id");
		for (int i = 0; i < 31; i++) {
			// 31 friends, one more than a page.
			befriend(me, registerUser("3000" + i, "User " + i, "tag" + i).getString("id"));
		}
		searchTwiceThenPageAfterFailure(openTab("tab_3"), "search/search_my_friend", 31);
	}

	@Test
	public void allCurationsShowASearchOnceAndPageOnAfterAFailure() throws Exception {
		String me = signIn().getString("id");
		for (int i = 0; i < 31; i++) {
			post("curation/set_curation", "user_id", me, "type", "0", "name", "List " + i, "is_private", "0",
					"row_cnt", "30", "curation_id", "");
		}
		searchTwiceThenPageAfterFailure(openTab("tab_4"), "search/search_all_curation", 31);
	}

	@Test
	public void groupMembersShowASearchOnceAndPageOnAfterAFailure() throws Exception {
		String me = signIn().getString("id");
		post("networking/make_ima_group", "user_id", me, "group_name", "Hiking club", "passwd", "", "offset", "0",
				"row_cnt", "30");
		String group = null;
		// 30 joiners plus the owner make 31 members; every join answers the same group_info_id, so
		// the last one is kept.
		for (int i = 0; i < 30; i++) {
			group = post("networking/join_ima_group", "user_id", registerUser("3000" + i, "User " + i, "tag" + i)
					.getString("id"), "group_name", "Hiking club", "passwd", "", "offset", "0", "row_cnt", "30")
					.getJSONObject("ret").getString("group_info_id");
		}
		Bundle data = new Bundle();
		data.putString("group_info_id", group);
		// No group_name extra is given here; the list loads by the group id alone.
		searchTwiceThenPageAfterFailure(loaded(launch(new Intent(RuntimeEnvironment.getApplication(),
				SearchGroupMember.class).putExtras(data))), "search/search_group_member", 31);
	}
}
