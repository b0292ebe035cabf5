/*
 * Robolectric tests for two paged curation lists: the requests tab ("tab_4") and the friends' feed
 * ("tab_3"). Each test seeds the backend first and only then opens the tab, because the first page
 * loads when the tab opens. The tests check that a first page holds 30 rows and that the 31st row
 * arrives after a scroll. They also check that a tapped row starts CurationMember with the
 * curation's id, name and a type extra. The feed is further tested for trimmed search, clearing
 * the search, a doubled search press and a page that failed to load.
 */
package com.calvidex.ima.curation;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.calvidex.ima.R;

import org.json.JSONObject;
import org.junit.Test;

public class CurationListsTest extends CurationCase {

	@Test
	public void requestCurationsOpenTheirBoard() throws Exception {
		signIn();
		JSONObject jisoo = registerUser("200001", "Jisoo Park", "run");
		String runners = imaGroup(jisoo.getString("id"), "Runners");
		// Joining the group with its password makes me a member, so curations asked of that group
		// show up in my requests.
		post("networking/join_ima_group", "user_id", me(), "group_name", "Runners", "passwd", "1234");
		// Made before the 30 topics, so with the newest first it is expected as the last row, at
		// index 30, on the second page.
		String first = curation(jisoo.getString("id"), "Best coach", runners);
		for (int i = 0; i < 30; i++) {
			curation(jisoo.getString("id"), "Topic " + i, runners);
		}
		// A curation with no group is asked of no one, so the list stays at 31 rows, not 32.
		curation(jisoo.getString("id"), "Not asked of me", null);

		RequestCuration requests = openTab("tab_4");
		loaded(requests);
		assertEquals(30, rows(requests));
		scrollDown(requests);
		// The second page arrives asynchronously after the scroll, so the row count is polled
		// rather than asserted at once.
		await(() -> rows(requests) == 31);
		assertEquals("Best coach", text(requests, 30, R.id.txt_curation));
		assertEquals("Jisoo Park", text(requests, 30, R.id.txt_name));
		assertEquals("Runners", text(requests, 30, R.id.txt_group));

		tap(requests, 30);
		Intent board = nextStarted();
		assertStarted(CurationMember.class, board);
		assertEquals(first, board.getStringExtra("curation_id"));
		// A board opened from the requests list gets type 1, while the same board opened from the
		// feed gets type 0.
		assertEquals(1, board.getIntExtra("type", -1));
		assertEquals("Best coach", board.getStringExtra("curation_name"));
	}

	@Test
	public void feedListsAndSearchesFriendsCurations() throws Exception {
		signIn();
		// Only a friend's curations reach the feed. The registered stranger below is not a friend,
		// so the feed holds 31 rows, not 32.
		JSONObject jisoo = friend("200001", "Jisoo Park");
		JSONObject hyun = registerUser("200002", "Hyun Lee", "run");
		String coach = curation(jisoo.getString("id"), "Best coach", null);
		for (int i = 0; i < 30; i++) {
			curation(jisoo.getString("id"), "Topic " + i, null);
		}
		curation(hyun.getString("id"), "Coach of a stranger", null);

		CurationFeed feed = openTab("tab_3");
		loaded(feed);
		assertEquals(30, rows(feed));
		scrollDown(feed);
		await(() -> rows(feed) == 31);

		// The padded query still matches, so the spaces are trimmed. Only "Best coach" is listed,
		// because the stranger's curation never reaches the feed.
		search(feed, " coach ");
		assertEquals(1, rows(feed));
		assertEquals("Best coach", text(feed, 0, R.id.txt_curation));
		assertEquals("Jisoo Park", text(feed, 0, R.id.txt_name));
		tap(feed, 0);
		Intent board = nextStarted();
		assertStarted(CurationMember.class, board);
		assertEquals(coach, board.getStringExtra("curation_id"));
		assertEquals(0, board.getIntExtra("type", -1));

		// Clearing the search reloads the feed from its first page: 30 rows, not the 31 that were
		// loaded before the search.
		feed.findViewById(R.id.btn_clear).performClick();
		loaded(feed);
		assertEquals(30, rows(feed));
	}

	/** A friend with 31 curations, and the feed open on its first page. */
	private CurationFeed feedOf31() throws Exception {
		// With 31 curations exactly one row is left beyond the first page of 30.
		signIn();
		JSONObject jisoo = friend("200001", "Jisoo Park");
		for (int i = 0; i < 31; i++) {
			curation(jisoo.getString("id"), "Topic " + i, null);
		}
		CurationFeed feed = openTab("tab_3");
		loaded(feed);
		return feed;
	}

	@Test
	public void searchPressedTwiceListsThePageOnce() throws Exception {
		CurationFeed feed = feedOf31();
		// Both presses happen before anything settles. The list must still end at one page of 30
		// rows, with no second copy appended.
		feed.findViewById(R.id.btn_search).performClick();
		feed.findViewById(R.id.btn_search).performClick();
		settle();
		loaded(feed);
		assertEquals(30, rows(feed));
		// The topics are 0 to 30 with the newest first, so the first page runs from "Topic 30"
		// down to "Topic 1", which sits at index 29.
		assertEquals("Topic 1", text(feed, 29, R.id.txt_curation));
	}

	@Test
	public void feedPageThatFailedLoadsOnTheNextScroll() throws Exception {
		CurationFeed feed = feedOf31();
		pageAfterFailure(feed, "search/search_friend_curation", 31);
	}
}
