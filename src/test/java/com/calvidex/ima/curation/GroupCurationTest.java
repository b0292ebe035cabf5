/*
 * Tests for GroupCuration, the screen that lists, creates and opens a group's curations. open
 * builds the same extras that PublicGroup passes: group id, name and Facebook group key. It waits
 * for the first page before returning. The tests seed 31 curations to check paging and the type 1
 * board intent. They then make a curation with a padded name, which must be trimmed, posted to the
 * group's Facebook feed and listed first when the screen is reopened. A separate test checks the 1
 * to 40 character name rule.
 */
package com.calvidex.ima.curation;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Bundle;

import com.calvidex.ima.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class GroupCurationTest extends CurationCase {

	/** Opens the group's curations with the intent PublicGroup builds from its group row. */
	private static GroupCuration open(JSONObject group) throws Exception {
		Bundle bundle = new Bundle();
		bundle.putString("group_info_id", group.getString("id"));
		bundle.putString("group_name", group.getString("name"));
		bundle.putString("fb_group_id", group.getString("fb_group_key"));
		GroupCuration screen = launch(new Intent(RuntimeEnvironment.getApplication(), GroupCuration.class).putExtras(bundle));
		loaded(screen);
		return screen;
	}

	@Test
	public void groupCurationsAreListedMadeAndOpened() throws Exception {
		signIn();
		JSONObject group = facebookGroup();
		// Made first, so with the newest first it lands at index 30, on the second page.
		String old = curation(me(), "Best coach", group.getString("id"));
		for (int i = 0; i < 30; i++) {
			curation(me(), "Topic " + i, group.getString("id"));
		}
		GroupCuration screen = open(group);
		// The title is the group's name followed by "'s Curation".
		assertEquals("Design Club's Curation", text(screen.findViewById(android.R.id.content), R.id.txt_title));
		assertEquals(30, rows(screen));
		scrollDown(screen);
		await(() -> rows(screen) == 31);
		assertEquals("Best coach", text(screen, 30, R.id.txt_curation));
		tap(screen, 30);
		Intent board = nextStarted();
		assertStarted(CurationMember.class, board);
		assertEquals(old, board.getStringExtra("curation_id"));
		assertEquals(1, board.getIntExtra("type", -1));

		screen.findViewById(R.id.btn_my).performClick();
		// The name is padded with spaces. Both the Facebook post and the listed row use the
		// trimmed name.
		save(screen, " Who designs? ");
		// The screen finishes itself once the new curation is saved.
		await(screen::isFinishing);
		assertEquals("\"Who designs?\" 이란 주제로 그룹 큐레이션을 요청합니다.", lastPost(group.getString("fb_group_key")));
		// A freshly opened screen lists the new curation at the top.
		assertEquals("Who designs?", text(open(group), 0, R.id.txt_curation));
	}

	@Test
	public void nameMustBeOneToFortyCharacters() throws Exception {
		signIn();
		JSONObject group = facebookGroup();
		assertNameChecked(open(group));
		// A fresh screen shows no rows, so none of the names the check rejected were stored.
		assertEquals(0, rows(open(group)));
	}
}
