package com.calvidex.ima.curation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.calvidex.ima.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

public class MyCurationTest extends CurationCase {

	/** Signs in with the topics "Topic 0" on, and opens MyCuration's tab once its first page has loaded. */
	private static MyCuration mineWith(int topics) throws Exception {
		signIn();
		for (int i = 0; i < topics; i++) {
			curation(me(), "Topic " + i, null);
		}
		MyCuration mine = openTab("tab_2");
		loaded(mine);
		return mine;
	}

	@Test
	public void myCurationsAreListedMadeAndDeleted() throws Exception {
		MyCuration mine = mineWith(30);
		assertEquals(30, rows(mine));

		mine.findViewById(R.id.btn_my).performClick();
		assertEquals(View.VISIBLE, mine.findViewById(R.id.layout_add).getVisibility());
		// The padded name is stored trimmed. The list then reloads its first page, so it still
		// holds 30 rows, with the new curation first.
		save(mine, "  Runners  ");
		await(() -> rows(mine) > 0 && "Runners".equals(text(mine, 0, R.id.txt_name)));
		assertEquals(30, rows(mine));
		// A new curation starts with no members, shown as "(0)".
		assertEquals("(0)", text(mine, 0, R.id.txt_cnt));
		assertEquals(View.GONE, mine.findViewById(R.id.layout_add).getVisibility());
		scrollDown(mine);
		await(() -> rows(mine) == 31);
		// With 31 curations the first page ends at "Topic 1", so "Topic 0" only appears after the
		// scroll, at index 30.
		assertEquals("Topic 0", text(mine, 30, R.id.txt_name));

		row(mine.getListView(), 0).findViewById(R.id.btn_delete).performClick();
		ok();
		// Deleting the top row reloads the first page. That leaves 30 rows headed by "Topic 29".
		await(() -> rows(mine) == 30 && text(mine, 0, R.id.txt_name).equals("Topic 29"));
	}

	@Test
	public void aFailedPageLoadsAgainAtTheListEnd() throws Exception {
		MyCuration mine = mineWith(31);
		pageAfterFailure(mine, "curation/get_curation_list", 31);
	}

	@Test
	public void listReloadedWhileAPageLoadsHoldsItOnce() throws Exception {
		MyCuration mine = mineWith(31);
		mine.findViewById(R.id.btn_request).performClick();
		save(mine, "Who designs?");
		Intent pick = shadowOf(mine).getNextStartedActivityForResult().intent;
		// Reaching the list end starts loading the second page, which the progress bar shows as
		// still in flight.
		toListEnd(mine.getListView());
		assertEquals(View.VISIBLE, mine.findViewById(R.id.progressBar).getVisibility());
		// The group picker returns OK while the second page still loads.
		shadowOf(mine).receiveResult(pick, Activity.RESULT_OK, null);
		settle();
		// After the reload only one page of 30 rows remains, headed by the newest "Topic 30". The
		// late second page is not appended on top of it.
		assertEquals(30, rows(mine));
		assertEquals("Topic 30", text(mine, 0, R.id.txt_name));
	}

	@Test
	public void groupPagesLoadAgainAfterAFailure() throws Exception {
		signIn();
		for (int i = 0; i < 31; i++) {
			// Thirty-one groups give one row beyond the first page, for both the plain group list
			// and its search below.
			imaGroup(me(), "Club " + i);
		}
		SelectGroup select = launch(new Intent(RuntimeEnvironment.getApplication(), SelectGroup.class).putExtra("curation_name", "Who designs?"));
		loaded(select);
		pageAfterFailure(select, "group/get_group_list", 31);
		search(select, "club");
		pageAfterFailure(select, "search/search_my_group", 31);
	}

	@Test
	public void nameMustBeOneToFortyCharacters() throws Exception {
		MyCuration mine = mineWith(0);
		assertNameChecked(mine);
		// Asking the backend directly with last_date "0" and row_cnt "30" confirms that no
		// rejected name was stored.
		assertEquals(0, post("curation/get_curation_list", "user_id", me(), "last_date", "0", "row_cnt", "30").getInt("cnt"));
	}

	@Test
	public void failedCreateKeepsTheList() throws Exception {
		MyCuration mine = mineWith(30);
		// The group picker is left without OK.
		mine.findViewById(R.id.btn_request).performClick();
		save(mine, "Who designs?");
		// Cancelling the group picker leaves the list as it was.
		shadowOf(mine).receiveResult(shadowOf(mine).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals(30, rows(mine));
		// The stand-in forgets the user, so set_curation answers err 2.
		BackendServer.reset();
		mine.findViewById(R.id.btn_my).performClick();
		save(mine, "Runners");
		await(() -> "Data error.".equals(ShadowToast.getTextOfLatestToast()));
		// The add form stays open after the failed save.
		assertEquals(View.VISIBLE, mine.findViewById(R.id.layout_add).getVisibility());
		scrollDown(mine);
		// The list still pages and opens boards after the failed create.
		assertEquals("Topic 0", text(mine, 29, R.id.txt_name));
		tap(mine, 29);
		assertStarted(CurationMember.class, nextStarted());
	}

	@Test
	public void requestCurationAsksAGroup() throws Exception {
		signIn();
		JSONObject club = facebookGroup();
		imaGroup(me(), "Book Club");
		MyCuration mine = openTab("tab_2");
		loaded(mine);
		mine.findViewById(R.id.btn_request).performClick();
		save(mine, "Who designs?");
		ShadowActivity.IntentForResult pick = shadowOf(mine).getNextStartedActivityForResult();
		assertStarted(SelectGroup.class, pick.intent);
		assertEquals("Who designs?", pick.intent.getStringExtra("curation_name"));

		SelectGroup select = launch(pick.intent);
		loaded(select);
		// SelectGroup lists three groups here, and the search below narrows them to the one whose
		// name contains "design".
		assertEquals(3, rows(select));
		search(select, "design");
		assertEquals(1, rows(select));
		assertEquals("Design Club", text(select, 0, R.id.txt_name));
		tap(select, 0);
		await(select::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
		// Picking a group posts the request message to that group's Facebook feed before
		// SelectGroup finishes with RESULT_OK.
		assertEquals("\"Who designs?\" 이란 주제로 그룹 큐레이션을 요청합니다.", lastPost(club.getString("fb_group_key")));

		// The picker's result is handed back to MyCuration. It reloads and shows the requested
		// curation as its only row, with the add form hidden.
		shadowOf(mine).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(select).getResultIntent());
		loaded(mine);
		assertEquals(1, rows(mine));
		assertEquals("Who designs?", text(mine, 0, R.id.txt_name));
		assertEquals(View.GONE, mine.findViewById(R.id.layout_add).getVisibility());
		// The backend also lists the new curation under the picked group.
		assertEquals(1, post("curation/get_group_curation", "user_id", me(), "group_info_id", club.getString("id"),
				"last_date", "0", "row_cnt", "30").getInt("cnt"));
	}

	@Test
	public void groupPickedWithoutAnOpenSessionStillCloses() throws Exception {
		signIn();
		facebookGroup();
		SelectGroup select = launch(new Intent(RuntimeEnvironment.getApplication(), SelectGroup.class).putExtra("curation_name", "Who designs?"));
		loaded(select);
		// Even without an open Facebook session, picking a group still finishes with RESULT_OK and
		// leaves no dialog showing.
		unopenedSession();
		tap(select, 0);
		await(select::isFinishing);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
	}
}
