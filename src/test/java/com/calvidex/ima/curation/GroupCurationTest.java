package com.calvidex.ima.curation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.os.Bundle;

import com.calvidex.ima.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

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

	/** My group with the Facebook id of the stand-in's first group. */
	private static JSONObject designClub() throws Exception {
		String fb_id = graph("me/groups").getJSONObject(0).getString("id");
		JSONArray groups = facebookGroups();
		for (int i = 0;; i++) {
			if (groups.getJSONObject(i).getString("fb_group_key").equals(fb_id)) {
				return groups.getJSONObject(i);
			}
		}
	}

	@Test
	public void groupCurationsAreListedMadeAndOpened() throws Exception {
		signIn();
		JSONObject group = designClub();
		String old = curation(me(), "Best coach", group.getString("id"));
		GroupCuration screen = open(group);
		assertEquals("Design Club's Curation", text(screen.findViewById(android.R.id.content), R.id.txt_title));
		assertEquals(1, rows(screen));
		assertEquals("Best coach", text(screen, 0, R.id.txt_curation));
		tap(screen, 0);
		Intent board = nextStarted();
		assertStarted(CurationMember.class, board);
		assertEquals(old, board.getStringExtra("curation_id"));
		assertEquals(1, board.getIntExtra("type", -1));

		screen.findViewById(R.id.btn_my).performClick();
		save(screen, " Who designs? ");
		await(screen::isFinishing);
		assertEquals("\"Who designs?\" 이란 주제로 그룹 큐레이션을 요청합니다.", lastPost(group.getString("fb_group_key")));
		assertEquals("Who designs?", open(group).curation_list.get(0).getJSONObject(0).getString("name"));
	}

	@Test
	public void nameMustBeOneToFortyCharacters() throws Exception {
		signIn();
		GroupCuration screen = open(designClub());
		screen.findViewById(R.id.btn_my).performClick();
		save(screen, "");
		assertEquals("큐레이션 주제를 입력하세요.", ShadowToast.getTextOfLatestToast());
		save(screen, "12345678901234567890123456789012345678901");
		assertEquals("40자 이내로 주제를 입력하세요.", ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());
		assertEquals(0, open(designClub()).curation_list.size());
	}
}
