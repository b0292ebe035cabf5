/*
 * Exercises the MakeGroup tab's two-step create: the first press of the make button checks the
 * name and shows the password field, and the second press creates the group and reloads the
 * owner's list. openMakeGroup reaches the tab through Home and waits for its first list load, and
 * press types into a field and taps the one button that serves both steps. A row's close-button
 * drawable shows whether its group is open, and the tests confirm this by joining as another user
 * through the server.
 */
package com.calvidex.ima.networking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvidex.ima.Home;
import com.calvidex.ima.ImaSingleton;
import com.calvidex.ima.ImaTestCase;
import com.calvidex.ima.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class MakeGroupTest extends ImaTestCase {

	/** Opens the networking tabs from Home's menu and taps the MakeGroup tab; awaits its first list. */
	private MakeGroup openMakeGroup() throws Exception {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		home.findViewById(R.id.btn_networking).performClick();
		SubTab tabs = launch(nextStarted());
		// Robolectric's TabHost keeps the tabs' specs but starts no tab activity: start the chosen tab's.
		tabs.getTabHost().setCurrentTab(2);
		assertEquals("tab_3", tabs.getTabHost().getCurrentTabTag());
		MakeGroup screen = launch(shadowOf(shadowOf(tabs.getTabHost()).getCurrentTabSpec()).getContentAsIntent());
		// The progress bar hides when the first list request answers; until then the list count is
		// not final.
		await(() -> screen.findViewById(R.id.progressBar).getVisibility() == View.GONE);
		return screen;
	}

	private static void press(MakeGroup screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
		screen.findViewById(R.id.btn_make).performClick();
	}

	/** The row views of the list, once it shows the rows and they are laid out. */
	private static View row(ListView list, int count, int position) {
		// getCount counts the adapter's rows and getChildCount the laid-out views; both must match
		// because getChildAt only returns rows that are laid out.
		await(() -> list.getCount() == count && list.getChildCount() == count);
		return list.getChildAt(position);
	}

	private static String name(View row) {
		return ((TextView) row.findViewById(R.id.txt_name)).getText().toString();
	}

	private static int icon(View row) {
		// The resource id the drawable was created from tells which icon the row shows.
		return shadowOf(((ImageView) row.findViewById(R.id.btn_close)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void makeGroupThenCloseAndOpenIt() throws Exception {
		String me = signIn().getString("id");
		MakeGroup screen = openMakeGroup();
		// A newly signed-in user owns no groups, so the first load gives an empty list.
		assertEquals(0, screen.getListView().getCount());
		// This first press only checks the name; the password field and its label appear once the
		// name is found free.
		press(screen, R.id.edit_name, " Hiking Club ");
		View passwd = screen.findViewById(R.id.edit_passwd);
		await(() -> passwd.getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.txt_passwd).getVisibility());
		// The second press creates the group with the password and reloads the list.
		press(screen, R.id.edit_passwd, "1234");

		ListView list = screen.getListView();
		View row = row(list, 1, 0);
		assertEquals("Hiking Club", name(row));
		assertEquals(R.drawable.btn_plus, icon(row));
		// After a create that succeeds, the name field is cleared and the password field hidden
		// again, back at the first step.
		assertEquals("", ((EditText) screen.findViewById(R.id.edit_name)).getText().toString());
		assertEquals(View.GONE, passwd.getVisibility());
		assertEquals(me, ImaSingleton.getInstance().my_info.getString("id"));
		JSONObject mine = post("group/get_group_list", "user_id", me, "last_date", "0", "row_cnt", "30");
		// The maker is admin of the group just made, as the group list reports it.
		assertEquals(1, mine.getJSONArray("ret").getJSONObject(0).getInt("is_admin"));

		String other = registerUser("200001", "Jisoo Park", "music").getString("id");
		// Tapping the icon closes the group; the icon turns to btn_minus once the server answers.
		row.findViewById(R.id.btn_close).performClick();
		await(() -> list.getChildCount() == 1 && icon(list.getChildAt(0)) == R.drawable.btn_minus);
		// While the group is closed, a correct password is refused with err 33; after it is opened
		// again the same join answers err 0.
		assertEquals(33, post("networking/join_ima_group", "user_id", other, "group_name", "Hiking Club", "passwd",
				"1234", "offset", "0", "row_cnt", "30").getInt("err"));

		list.getChildAt(0).findViewById(R.id.btn_close).performClick();
		await(() -> list.getChildCount() == 1 && icon(list.getChildAt(0)) == R.drawable.btn_plus);
		assertEquals(0, post("networking/join_ima_group", "user_id", other, "group_name", "Hiking Club", "passwd",
				"1234", "offset", "0", "row_cnt", "30").getInt("err"));
	}

	@Test
	public void takenNameIsRefusedAtCheckAndAtCreate() throws Exception {
		String other = registerUser("200001", "Jisoo Park", "music").getString("id");
		post("networking/make_ima_group", "user_id", other, "group_name", "Hiking Club", "passwd", "", "offset",
				"0", "row_cnt", "30");
		String me = signIn().getString("id");
		post("networking/make_ima_group", "user_id", me, "group_name", "Book Club", "passwd", "", "offset", "0",
				"row_cnt", "30");
		MakeGroup screen = openMakeGroup();
		ListView list = screen.getListView();
		row(list, 1, 0);

		press(screen, R.id.edit_name, "Hiking Club");
		// Another user holds this name, so the check stops with a toast and the password field
		// stays hidden.
		await(() -> "해당 그룹이 존재하니, 다른 이름을 사용하세요.".equals(ShadowToast.getTextOfLatestToast()));

		// The name is free when checked, and taken by someone else before the create.
		press(screen, R.id.edit_name, "Chess Club");
		await(() -> screen.findViewById(R.id.edit_passwd).getVisibility() == View.VISIBLE);
		// Another user takes the checked name between the check and the create.
		post("networking/make_ima_group", "user_id", other, "group_name", "Chess Club", "passwd", "", "offset",
				"0", "row_cnt", "30");
		press(screen, R.id.edit_passwd, "");
		// The create is refused with a toast, and the screen goes back to the name step.
		await(() -> "이미 존재하는 그룹입니다.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, screen.findViewById(R.id.edit_passwd).getVisibility());
		// The list keeps its row: only a create that succeeds replaces it.
		await(() -> !list.isLayoutRequested());
		assertFalse(screen.isFinishing());
		assertEquals(1, list.getCount());
		// The server still holds only the one group this user made before the screen opened.
		assertEquals(1, post("networking/get_ima_own_group", "user_id", me, "last_date", "0", "row_cnt", "30")
				.getInt("cnt"));
	}

	@Test
	public void aFailedPageLoadsAgainAtTheListEnd() throws Exception {
		String me = signIn().getString("id");
		// 31 groups: one full page of 30 and one row left for the next page.
		for (int i = 10; i <= 40; i++) {
			post("networking/make_ima_group", "user_id", me, "group_name", "Club " + i, "passwd", "", "offset", "0",
					"row_cnt", "30");
		}
		MakeGroup screen = openMakeGroup();
		assertEquals(30, screen.getListView().getCount());
		// A next-page request that fails once is repeated at the list end and brings the list to
		// 31 rows.
		pageAfterFailure(screen, "networking/get_ima_own_group", 31);
	}
}
