/*
 * Drives the JoinGroup screen, reached through Home's networking button, against the server, with
 * owners and groups made beforehand through post. Each test seeds data, signs in, opens the screen
 * with openJoinGroup and fills the name and password fields with join. A join that succeeds starts
 * the member screen, which assertJoined checks before counting the group's members on the server.
 * clubsListed builds 31 groups so that a partial name gives one full page of 30 rows and one row
 * for the next page.
 */
package com.calvidex.ima.networking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calvidex.ima.Home;
import com.calvidex.ima.ImaTestCase;
import com.calvidex.ima.R;
import com.calvidex.ima.search.SearchGroupMember;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class JoinGroupTest extends ImaTestCase {

	/** Opens the networking tabs from Home's menu, as a signed-in user; the tabs open on JoinGroup. */
	private JoinGroup openJoinGroup() throws Exception {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		home.findViewById(R.id.btn_networking).performClick();
		SubTab tabs = launch(nextStarted());
		// Robolectric's TabHost keeps the tabs' specs but starts no tab activity: start the open tab's.
		return launch(shadowOf(shadowOf(tabs.getTabHost()).getCurrentTabSpec()).getContentAsIntent());
	}

	/** A group made as MakeGroup sends it; answers its id (the owner's newest group). */
	private static String makeGroup(String owner, String name, String passwd) throws Exception {
		post("networking/make_ima_group", "user_id", owner, "group_name", name, "passwd", passwd, "offset", "0",
				"row_cnt", "30");
		JSONObject mine = post("networking/get_ima_own_group", "user_id", owner, "last_date", "0", "row_cnt", "30");
		return mine.getJSONArray("ret").getJSONObject(0).getString("id");
	}

	private static void join(JoinGroup screen, String name, String passwd) {
		((EditText) screen.findViewById(R.id.edit_name)).setText(name);
		((EditText) screen.findViewById(R.id.edit_passwd)).setText(passwd);
		screen.findViewById(R.id.btn_join).performClick();
	}

	/** Awaits the member screen of the group joined, and answers its group_info_id. */
	private static String assertJoined(String name) throws Exception {
		Intent[] members = new Intent[1];
		// The join answer comes back asynchronously, so the started intent is polled for; the
		// one-element array lets the lambda keep the intent it found.
		await(() -> (members[0] = nextStarted()) != null);
		assertEquals(SearchGroupMember.class.getName(), members[0].getComponent().getClassName());
		assertEquals(name, members[0].getStringExtra("group_name"));
		String id = members[0].getStringExtra("group_info_id");
		// A count of 2 is the owner plus the user who just joined; the empty search term counts
		// every member.
		assertEquals(2, post("search/search_group_member", "user_id", "", "group_info_id", id, "search", "",
				"offset", "0", "row_cnt", "30").getInt("cnt"));
		return id;
	}

	/** Jisoo's groups "Club 10" to "Club 40", each locked with "pw" and its number, listed by a Join of "Club". */
	private JoinGroup clubsListed() throws Exception {
		String owner = registerUser("200001", "Jisoo Park", "music").getString("id");
		// i runs from 10 to 40, so there are 31 groups, each named "Club " plus two digits; the
		// dialog test relies on this when it takes the number from character 5 onward.
		for (int i = 10; i <= 40; i++) {
			post("networking/make_ima_group", "user_id", owner, "group_name", "Club " + i, "passwd", "pw" + i,
					"offset", "0", "row_cnt", "30");
		}
		signIn();
		JoinGroup screen = openJoinGroup();
		// No group is named exactly "Club", so with an empty password the screen lists the
		// matching groups instead of joining one.
		join(screen, "Club", "");
		await(() -> screen.getListView().getCount() == 30);
		return screen;
	}

	private static void awaitToast(String text) {
		await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void joinByNameAndPassword() throws Exception {
		String id = makeGroup(registerUser("200001", "Jisoo Park", "music").getString("id"), "Hiking Club", "1234");
		signIn();
		// The spaces around the name are dropped, so the member screen is given the bare name.
		join(openJoinGroup(), " Hiking Club ", "1234");
		assertEquals(id, assertJoined("Hiking Club"));
	}

	@Test
	public void noExactNameListsMatchesByPagesAndJoinsOneByDialog() throws Exception {
		JoinGroup screen = clubsListed();
		ListView list = screen.getListView();

		// Selecting position 29, the last loaded row, brings the list end into view, which asks
		// for the next page and adds the one remaining group.
		list.setSelection(29);
		await(() -> list.getCount() == 31);

		list.setSelection(0);
		await(() -> list.getChildCount() > 0 && list.getFirstVisiblePosition() == 0);
		TextView name = (TextView) list.getChildAt(0).findViewById(R.id.txt_name);
		assertEquals("Jisoo Park", ((TextView) list.getChildAt(0).findViewById(R.id.txt_user)).getText().toString());
		String picked = name.getText().toString();
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals(picked, ((EditText) screen.findViewById(R.id.edit_name)).getText().toString());

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.edit_passwd)).setText("pw" + picked.substring(5));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertJoined(picked);
	}

	@Test
	public void searchAgainWhileAPageLoadsAndAFailedPageLoadsAgain() throws Exception {
		JoinGroup screen = clubsListed();
		ListView list = screen.getListView();
		toListEnd(list);
		// Searches again while the next-page request started at the list end is still pending;
		// after settle the list must hold exactly the new first page of 30, so the late page adds
		// nothing to it.
		join(screen, "Club", "");
		settle();
		assertEquals(30, list.getCount());
		pageAfterFailure(screen, "search/search_group_by_name", 31);
	}

	@Test
	public void emptyNameSendsNothing() throws Exception {
		signIn();
		JoinGroup screen = openJoinGroup();
		// A name made only of spaces counts as empty, so the toast is checked at once with no
		// await, and no screen is started.
		join(screen, "  ", "1234");
		assertEquals("그룹명을 입력하세요.", ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted());
	}

	@Test
	public void wrongPasswordClosedGroupAndMyOwnGroupAreRefused() throws Exception {
		String owner = registerUser("200001", "Jisoo Park", "music").getString("id");
		makeGroup(owner, "Hiking Club", "1234");
		String closed = makeGroup(owner, "Chess Club", "");
		// type 1 closes the group, so even its correct empty password is refused.
		post("networking/manage_group_open_close", "user_id", owner, "group_info_id", closed, "type", "1");
		// The signed-in user owns this group, so trying to join it is refused as a group they
		// already belong to.
		makeGroup(signIn().getString("id"), "Book Club", "");

		JoinGroup screen = openJoinGroup();
		join(screen, "Hiking Club", "4321");
		awaitToast("패스워드가 맞지 않습니다.");
		join(screen, "Chess Club", "");
		awaitToast("참여할 수 없는 그룹입니다.");
		join(screen, "Book Club", "");
		awaitToast("이미 참여중인 그룹입니다.");
		assertNull(nextStarted());
	}
}
