/*
 * Tests the FacebookFriend list, opened from the groups screen's Facebook button, against the
 * three Graph fixture friends. It checks the title, names and hidden tag, and what the two row
 * buttons start. Schedule gets friend_type "F", while SelectMyCuration gets friend_type "1" and a
 * relation_key. Both get the friend's name and a picture URL made of PIC plus the friend's id.
 */
package com.calvidex.ima.group;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import com.calvidex.ima.R;
import com.calvidex.ima.curation.SelectMyCuration;
import com.calvidex.ima.memo.Schedule;

import org.junit.Test;

public class FacebookFriendTest extends GroupTestCase {

	/**
	 * Picture URL prefix; each friend's Facebook id is appended to it.
	 */
	private static final String PIC = "http://app.example/api/user/get_user_image.php?type=F&size=T&user_id=";

	@Test
	public void myFacebookFriends() throws Exception {
		signIn();
		openGroups(0).findViewById(R.id.btn_fb_friend).performClick();
		final FacebookFriend friends = launch(nextStarted());
		// The friends load asynchronously, so the count is polled until all three are listed.
		await(() -> friends.getListAdapter().getCount() == 3);
		assertEquals("Facebook Friends", text(friends.getWindow().getDecorView(), R.id.txt_title));
		assertEquals("Jisoo Park|Hyun Lee|Sora Choi", texts(friends, R.id.txt_name));
		// The row's "all" tag view is hidden for these friends.
		assertEquals(View.GONE, row(friends, 0).findViewById(R.id.txt_tag_all).getVisibility());

		row(friends, 0).findViewById(R.id.btn_schedule).performClick();
		Intent started = nextStarted();
		assertStarted(Schedule.class, started);
		assertEquals("200001", started.getStringExtra("friend_id"));
		assertEquals("F", started.getStringExtra("friend_type"));
		assertEquals("Jisoo Park", started.getStringExtra("friend_name"));
		assertEquals(PIC + "200001", started.getStringExtra("friend_img_url"));
		row(friends, 1).findViewById(R.id.btn_curation).performClick();
		started = nextStarted();
		assertStarted(SelectMyCuration.class, started);
		assertEquals("200002", started.getStringExtra("relation_key"));
		assertEquals("1", started.getStringExtra("friend_type"));
		assertEquals("Hyun Lee", started.getStringExtra("friend_name"));
		assertEquals(PIC + "200002", started.getStringExtra("friend_img_url"));
	}
}
