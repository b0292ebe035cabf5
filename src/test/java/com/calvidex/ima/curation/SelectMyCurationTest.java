/*
 * Tests for SelectMyCuration, which adds a person to one of my curations or starts a new curation
 * for them. forUser opens it for an app user with friend_type "0". forFacebookFriend opens it for
 * a Graph friend with friend_type "1", passing a trimmed name, a picture URL and a relation_key.
 * open waits for the first page. The tests check results on the backend through members() and
 * get_curation_list, after the screen has finished. They cover adding to an existing curation,
 * creating one with a Facebook post, the eight-member limit, paging, the name rule and a missing
 * Facebook session.
 */
package com.calvidex.ima.curation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.os.Bundle;

import com.calvidex.ima.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SelectMyCurationTest extends CurationCase {

	/** Opens SelectMyCuration for an app user, as the search lists' curation button does. */
	private static SelectMyCuration forUser(String friend_id) throws Exception {
		Bundle bundle = new Bundle();
		bundle.putString("friend_id", friend_id);
		bundle.putString("friend_type", "0");
		return open(bundle);
	}

	/** Opens SelectMyCuration for a Facebook friend (of me/friends), as group.FacebookFriendAdapter does. */
	private static SelectMyCuration forFacebookFriend(int index) throws Exception {
		// Index 2 is the third friend of the Graph fixture, whose key the tests expect to be
		// "200003".
		JSONObject item = graph("me/friends").getJSONObject(index);
		Bundle bundle = new Bundle();
		bundle.putString("friend_type", "1");
		bundle.putString("friend_name", item.getString("name").trim());
		bundle.putString("friend_img_url", item.getJSONObject("picture").getJSONObject("data").getString("url"));
		bundle.putString("relation_key", item.getString("id").trim());
		return open(bundle);
	}

	private static SelectMyCuration open(Bundle bundle) throws Exception {
		SelectMyCuration screen = launch(new Intent(RuntimeEnvironment.getApplication(), SelectMyCuration.class).putExtras(bundle));
		loaded(screen);
		return screen;
	}

	private static JSONObject members(String curation_id) throws Exception {
		return post("curation/get_curation_member", "user_id", me(), "curation_id", curation_id);
	}

	@Test
	public void personIsAddedToMyCuration() throws Exception {
		signIn();
		JSONObject jisoo = friend("200001", "Jisoo Park");
		String designers = curation(me(), "Designers", null);
		SelectMyCuration screen = forUser(jisoo.getString("id"));
		// My one curation is listed with no members yet.
		assertEquals(1, rows(screen));
		assertEquals("(0)", text(screen, 0, R.id.txt_cnt));
		tap(screen, 0);
		await(screen::isFinishing);
		// An app user is stored as a member whose details sit under "user_data".
		assertEquals("Jisoo Park", members(designers).getJSONArray("ret").getJSONObject(0).getJSONObject("user_data").getString("name"));
	}

	@Test
	public void facebookFriendStartsANewCuration() throws Exception {
		signIn();
		SelectMyCuration screen = forFacebookFriend(2);
		// A new user has no curations, so the only way forward is to make one.
		assertEquals(0, rows(screen));
		screen.findViewById(R.id.btn_my).performClick();
		save(screen, "Runners");
		await(screen::isFinishing);
		// Creating the curation for a Facebook friend also posts a message on my wall, built from
		// my name, the curation name and the friend's name.
		assertEquals("Minji Kim님이 \"Runners\" 리스트에 Sora Choi님을 추가하였습니다.", lastPost("100001"));
		JSONObject mine = post("curation/get_curation_list", "user_id", me(), "last_date", "0", "row_cnt", "30")
				.getJSONArray("ret").getJSONObject(0);
		assertEquals("Runners", mine.getString("name"));
		JSONObject member = members(mine.getString("id")).getJSONArray("ret").getJSONObject(0);
		// A Facebook member is stored with type 1, its relation_key and its user_name, not with
		// user_data.
		assertEquals(1, member.getInt("type"));
		assertEquals("200003", member.getString("relation_key"));
		assertEquals("Sora Choi", member.getString("user_name"));
	}

	@Test
	public void fullCurationTakesNoMore() throws Exception {
		signIn();
		JSONObject jisoo = friend("200001", "Jisoo Park");
		String designers = curation(me(), "Designers", null);
		for (int i = 0; i < 8; i++) {
			addFacebookMember(me(), designers, "30000" + i, "Friend " + i);
		}
		SelectMyCuration screen = forUser(jisoo.getString("id"));
		tap(screen, 0);
		await(screen::isFinishing);
		assertEquals("더이상 큐레이션 할 수 없습니다.", ShadowToast.getTextOfLatestToast());
		// The refused add leaves the curation at its eight members.
		assertEquals(8, members(designers).getInt("cnt"));
	}

	@Test
	public void aFailedPageLoadsAgainAtTheListEnd() throws Exception {
		signIn();
		String jisoo = friend("200001", "Jisoo Park").getString("id");
		for (int i = 0; i < 31; i++) {
			curation(me(), "Topic " + i, null);
		}
		pageAfterFailure(forUser(jisoo), "curation/get_curation_list", 31);
	}

	@Test
	public void nameMustBeOneToFortyCharacters() throws Exception {
		signIn();
		assertNameChecked(forUser(friend("200001", "Jisoo Park").getString("id")));
		// Nothing was stored after the rejected names.
		assertEquals(0, post("curation/get_curation_list", "user_id", me(), "last_date", "0", "row_cnt", "30").getInt("cnt"));
	}

	@Test
	public void facebookFriendAddedWithoutAnOpenSessionStillCloses() throws Exception {
		signIn();
		String designers = curation(me(), "Designers", null);
		SelectMyCuration screen = forFacebookFriend(2);
		unopenedSession();
		tap(screen, 0);
		await(screen::isFinishing);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Without an open session the screen still finishes, and the member is still stored with
		// its relation key.
		assertEquals("200003", members(designers).getJSONArray("ret").getJSONObject(0).getString("relation_key"));
	}
}
