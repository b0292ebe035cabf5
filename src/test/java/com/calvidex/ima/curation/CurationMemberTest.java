/*
 * Tests for the CurationMember board grid and the two friend pickers it opens, ImaFriend and
 * FacebookFriend. openBoard signs in, makes my curation "Designers", opens it from MyCuration's
 * first row and records its id in curation_id. pick then relies on that id, so openBoard must run
 * before pick. pick stops the board before starting a picker, and back restarts it so the members
 * reload. The tests cover how members render and open, who may delete a member, adding app and
 * Facebook friends, the eight-member limit, cell layout, a failed reload and recycled cells.
 */
package com.calvidex.ima.curation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.calvidex.ima.ImaSingleton;
import com.calvidex.ima.R;
import com.calvidex.ima.user.UserProfile;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Failure;

public class CurationMemberTest extends CurationCase {

	/**
	 * Set only by openBoard, plus one other test that makes its own curation. pick compares each
	 * picker's curation_id extra against it.
	 */
	private String curation_id;

	/** Signs in, makes my curation and opens its board from MyCuration's row. */
	private ActivityController<CurationMember> openBoard() throws Exception {
		signIn();
		curation_id = curation(me(), "Designers", null);
		MyCuration mine = openTab("tab_2");
		loaded(mine);
		tap(mine, 0);
		// setup() takes the board through create, start and resume, using the intent that
		// MyCuration's row tap started.
		ActivityController<CurationMember> board = Robolectric.buildActivity(CurationMember.class, nextStarted()).setup();
		loaded(board.get());
		assertEquals("Designers", text(board.get().findViewById(android.R.id.content), R.id.txt_curation_name));
		return board;
	}

	private static GridView grid(ActivityController<CurationMember> board) {
		return (GridView) board.get().findViewById(R.id.grid_member);
	}

	/** Picks item which of the friend picker from an empty cell, and starts the screen it opens. */
	private <T extends android.app.Activity> T pick(ActivityController<CurationMember> board, int which) throws Exception {
		// Cell 7 is the last one, and it is still empty here because the board has not reloaded
		// since the curation was made. This holds even when members were added directly on the
		// backend.
		tap(grid(board), 7);
		// Item 0 opens ImaFriend and item 1 opens FacebookFriend, as the tests' picks show.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		Intent picker = nextStarted();
		assertEquals(curation_id, picker.getStringExtra("curation_id"));
		// The board is paused and stopped so that back() can later run restart, which needs a
		// stopped activity.
		board.pause().stop();
		return launch(picker);
	}

	/** Comes back to the board, which reloads its members. */
	private static void back(ActivityController<CurationMember> board) {
		board.restart().start().resume();
		loaded(board.get());
	}

	@Test
	public void boardShowsMembersWhoOpenTheirProfiles() throws Exception {
		ActivityController<CurationMember> board = openBoard();
		JSONObject jisoo = friend("200001", "Jisoo Park");
		post("curation/add_curation_member", "user_id", me(), "type", "0", "curation_id", curation_id, "friend_id", jisoo.getString("id"));
		JSONObject hyun = registerUser("200002", "Hyun Lee", "run");
		// This Facebook member is added by another user, so its delete icon is hidden for me
		// (View.GONE below).
		addFacebookMember(hyun.getString("id"), curation_id, "200003", "Sora Choi");
		back(board);

		View jisooCell = row(grid(board), 0), soraCell = row(grid(board), 1);
		assertEquals("Jisoo Park", text(jisooCell, R.id.txt_name));
		assertEquals("Sora Choi", text(soraCell, R.id.txt_name));
		assertEquals(View.VISIBLE, jisooCell.findViewById(R.id.img_delete).getVisibility());
		assertEquals(View.GONE, soraCell.findViewById(R.id.img_delete).getVisibility());

		tap(grid(board), 0);
		assertStarted(UserProfile.class, nextStarted());
		// Tapping an app member stores that user in ImaSingleton's user_info before UserProfile
		// opens.
		assertEquals(jisoo.getString("id"), ImaSingleton.getInstance().user_info.getString("id"));
		tap(grid(board), 1);
		Intent facebook = nextStarted();
		assertEquals(Intent.ACTION_VIEW, facebook.getAction());
		// A Facebook member opens a VIEW intent whose URL ends in its relation key.
		assertEquals("http://www.facebook.com/200003", facebook.getDataString());

		jisooCell.findViewById(R.id.img_delete).performClick();
		ok();
		// After the delete, the remaining member moves up to cell 0, and cell 1 becomes the empty
		// "Add a friend" cell.
		await(() -> text(row(grid(board), 0), R.id.txt_name).equals("Sora Choi"));
		assertEquals("Add a friend", text(row(grid(board), 1), R.id.txt_name));
	}

	@Test
	public void onlyWhoAddedAMemberDeletesIt() throws Exception {
		ActivityController<CurationMember> board = openBoard();
		JSONObject hyun = registerUser("200002", "Hyun Lee", "run");
		addFacebookMember(hyun.getString("id"), curation_id, "200003", "Sora Choi");
		back(board);
		// The icon is hidden on this member; the delete it would start is refused.
		board.get().deleteMember(0);
		ok();
		// The toast is polled because the refusal only comes back after the backend answers the
		// confirmed delete.
		await(() -> "삭제할 수 없습니다.".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void myFriendIsAdded() throws Exception {
		ActivityController<CurationMember> board = openBoard();
		friend("200001", "Jisoo Park");
		friend("200002", "Hyun Lee");
		ImaFriend friends = pick(board, 0);
		loaded(friends);
		assertEquals(2, rows(friends));
		// The lowercase query matches a capitalised name, so the friend search ignores case.
		search(friends, "jisoo");
		assertEquals(1, rows(friends));
		tap(friends, 0);
		ok();
		settled();
		// The picker is closed before the board comes back, just as the user would leave it.
		friends.finish();
		back(board);
		assertEquals("Jisoo Park", text(row(grid(board), 0), R.id.txt_name));
	}

	@Test
	public void searchTappedTwiceListsFriendsOnce() throws Exception {
		signIn();
		friend("200001", "Jisoo Park");
		friend("200002", "Hyun Lee");
		ImaFriend friends = launch(new Intent(RuntimeEnvironment.getApplication(), ImaFriend.class)
				.putExtra("curation_id", curation(me(), "Designers", null)));
		loaded(friends);
		friends.findViewById(R.id.btn_search).performClick();
		friends.findViewById(R.id.btn_search).performClick();
		settle();
		loaded(friends);
		assertEquals(2, rows(friends));
	}

	@Test
	public void aFailedFriendPageLoadsAgainAtTheListEnd() throws Exception {
		signIn();
		for (int i = 0; i < 31; i++) {
			// Thirty-one friends leave exactly one row beyond the first page of 30.
			friend("3000" + i, "User " + i);
		}
		ImaFriend friends = launch(new Intent(RuntimeEnvironment.getApplication(), ImaFriend.class)
				.putExtra("curation_id", curation(me(), "Designers", null)));
		loaded(friends);
		pageAfterFailure(friends, "search/search_my_friend", 31);
	}

	@Test
	public void facebookFriendIsAddedAndPosted() throws Exception {
		ActivityController<CurationMember> board = openBoard();
		FacebookFriend friends = pick(board, 1);
		loaded(friends);
		// The Graph fixture gives three Facebook friends. Row 1 is the one that gets added.
		assertEquals(3, rows(friends));
		assertEquals("Hyun Lee", text(friends, 1, R.id.txt_name));
		tap(friends, 1);
		ok();
		settled();
		// Adding a Facebook friend also posts a message on the wall of my Facebook key, "100001".
		// It is built from my name, the curation name and the friend's name.
		assertEquals("Minji Kim님이 \"Designers\" 리스트에 Hyun Lee님을 추가하였습니다.", lastPost("100001"));
		friends.finish();
		back(board);
		assertEquals("Hyun Lee", text(row(grid(board), 0), R.id.txt_name));
	}

	@Test
	public void fullCurationTakesNoMore() throws Exception {
		ActivityController<CurationMember> board = openBoard();
		friend("200001", "Jisoo Park");
		// Eight members fill the curation. The board is not reloaded, so cell 7 still offers an
		// add, and the ninth add is refused with a toast as the picker finishes.
		for (int i = 0; i < 8; i++) {
			addFacebookMember(me(), curation_id, "30000" + i, "Friend " + i);
		}
		ImaFriend friends = pick(board, 0);
		loaded(friends);
		tap(friends, 0);
		ok();
		await(friends::isFinishing);
		assertEquals("더이상 큐레이션 할 수 없습니다.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void boardOneCanOnlyViewCoversNoName() throws Exception {
		signIn();
		JSONObject jisoo = friend("200001", "Jisoo Park");
		// The curation belongs to a friend, so the board opens from the feed rather than from
		// MyCuration.
		String coach = curation(jisoo.getString("id"), "Best coach", null);
		post("curation/add_curation_member", "user_id", jisoo.getString("id"), "type", "0", "curation_id", coach, "friend_id", jisoo.getString("id"));
		addFacebookMember(jisoo.getString("id"), coach, "200003", "Sora Choi");
		CurationFeed feed = openTab("tab_3");
		loaded(feed);
		tap(feed, 0);
		CurationMember board = launch(nextStarted());
		loaded(board);
		GridView grid = (GridView) board.findViewById(R.id.grid_member);
		// All nine cells must be laid out before their bounds can be compared.
		await(() -> grid.getChildCount() == 9);
		// Each row starts below every cell of the row above, so the names there stay uncovered.
		for (int i = 3; i < 9; i++) {
			// For cell i, j walks the three cells of the row above. For example, i = 4 gives i % 3
			// = 1, so j runs over 0, 1 and 2; i = 8 gives j from 3 to 5.
			for (int j = i - i % 3 - 3; j < i - i % 3; j++) {
				assertTrue(grid.getChildAt(i).getTop() >= grid.getChildAt(j).getBottom());
			}
		}
	}

	@Test
	public void cellTappedBeforeTheBoardReloadsOpensNothing() throws Exception {
		ActivityController<CurationMember> board = openBoard();
		post("curation/add_curation_member", "user_id", me(), "type", "0", "curation_id", curation_id, "friend_id",
				friend("200001", "Jisoo Park").getString("id"));
		back(board);
		// The delete only asks for confirmation here. The failure is armed before ok() so that it
		// hits the reload that follows the delete.
		row(grid(board), 0).findViewById(R.id.img_delete).performClick();
		// The reload after the delete fails, so the board holds no members when the cell is tapped.
		Failure.once("curation/get_curation_member");
		ok();
		await(() -> "Data error.".equals(ShadowToast.getTextOfLatestToast()));
		tap(grid(board), 0);
		// A null next intent means the tap on the emptied board started nothing.
		assertNull(nextStarted());
	}

	@Test
	public void reusedCellsShowTheirOwnCell() throws Exception {
		ActivityController<CurationMember> board = openBoard();
		addFacebookMember(me(), curation_id, "200003", "Sora Choi");
		back(board);
		// The grid hands a cell made for another position back to the adapter to be reused.
		Adapter cells = grid(board).getAdapter();
		// A cell built for member 0 is passed back as the convertView for empty position 7. It
		// must switch to the "Add a friend" text and the plus drawable.
		View empty = cells.getView(7, row(grid(board), 0), grid(board));
		assertEquals("Add a friend", text(empty, R.id.txt_name));
		assertEquals(R.drawable.btn_plus, shadowOf(((ImageView) empty.findViewById(R.id.img)).getDrawable()).getCreatedFromResId());
		// An empty cell from position 4 is reused for member 0. The name view must be visible and
		// must hold the member's name.
		View sora = cells.getView(0, row(grid(board), 4), grid(board));
		assertEquals(View.VISIBLE, sora.findViewById(R.id.txt_name).getVisibility());
		assertEquals("Sora Choi", text(sora, R.id.txt_name));
	}
}
