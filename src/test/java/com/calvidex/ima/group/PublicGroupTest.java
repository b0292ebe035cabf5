package com.calvidex.ima.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.calvidex.ima.ImaSingleton;
import com.calvidex.ima.R;
import com.calvidex.ima.curation.GroupCuration;
import com.calvidex.ima.memo.GroupInform;
import com.calvidex.ima.search.SearchGroupMember;
import com.calvidex.ima.search.SearchMyFriend;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class PublicGroupTest extends GroupTestCase {

	@Test
	public void myGroupsSearchSyncAndTheirScreens() throws Exception {
		// signIn answers my user object, whose id the group calls below use.
		JSONObject me = signIn();
		String other = registerUser("100009", "Jun Seo", "music").getString("id");
		makeGroup(other, "Jazz Band", "1234");
		joinGroup(me.getString("id"), "Jazz Band", "1234");
		makeGroup(me.getString("id"), "Book Club", "");

		final PublicGroup groups = openGroups(2);
		assertEquals("Book Club|Jazz Band", texts(groups, R.id.txt_name));
		// A group made on the server, not one from Facebook, hides its Facebook button.
		assertEquals(View.INVISIBLE, row(groups, 0).findViewById(R.id.btn_facebook).getVisibility());
		((EditText) groups.findViewById(R.id.edit_search)).setText(" jazz ");
		// " jazz " has spaces and a lowercase first letter, yet it matches only Jazz Band, so the
		// search ignores surrounding spaces and letter case.
		groups.findViewById(R.id.btn_search).performClick();
		await(() -> groups.getListAdapter().getCount() == 1);
		assertEquals("Jazz Band", texts(groups, R.id.txt_name));

		// The sync: my Facebook groups join the list, my profile is the server's, a post goes to a group.
		JSONObject my_info = ImaSingleton.getInstance().my_info;
		// The search is cleared first, so the synced list holds every group rather than the
		// filtered one.
		groups.findViewById(R.id.btn_clear).performClick();
		groups.findViewById(R.id.btn_fb_sync).performClick();
		// 4 rows = 2 Facebook groups added by the sync + the 2 groups already listed, with the
		// Facebook ones first.
		await(() -> groups.getListAdapter().getCount() == 4);
		assertEquals("Seoul Runners|Design Club|Book Club|Jazz Band", texts(groups, R.id.txt_name));
		assertEquals(View.VISIBLE, row(groups, 1).findViewById(R.id.btn_facebook).getVisibility());
		// A different object with the same id shows that the sync reloaded my profile from the
		// server instead of keeping the old one.
		assertNotSame(my_info, ImaSingleton.getInstance().my_info);
		assertEquals(me.getString("id"), ImaSingleton.getInstance().my_info.getString("id"));
		final Response[] feed = new Response[1];
		// Reads group 300001's feed through the Facebook SDK; the sync's post is the last entry,
		// and it must carry the keyword "design".
		Request.newGraphPathRequest(Session.getActiveSession(), "300001/feed", r -> feed[0] = r).executeAsync();
		await(() -> feed[0] != null);
		JSONArray posts = feed[0].getGraphObject().getInnerJSONObject().getJSONArray("data");
		assertEquals("제 키워드는 \"design\" 입니다.I am A를 통해 전문분야를 공유해요.",
				posts.getJSONObject(posts.length() - 1).getString("message"));

		// Row 2 is Book Club; tapping it opens the member search with that group's name and info
		// id.
		tap(groups, 2);
		Intent started = nextStarted();
		assertStarted(SearchGroupMember.class, started);
		assertEquals("Book Club", started.getStringExtra("group_name"));
		String book = started.getStringExtra("group_info_id");
		// The curation button passes the same info id, and a group without a Facebook id sends the
		// string "null".
		row(groups, 2).findViewById(R.id.btn_curation).performClick();
		started = nextStarted();
		assertStarted(GroupCuration.class, started);
		assertEquals(book, started.getStringExtra("group_info_id"));
		assertEquals("null", started.getStringExtra("fb_group_id"));
		row(groups, 1).findViewById(R.id.btn_curation).performClick();
		// Row 1 is the Facebook group, whose curation passes its Facebook id.
		assertEquals("300001", nextStarted().getStringExtra("fb_group_id"));
		row(groups, 1).findViewById(R.id.btn_inform).performClick();
		started = nextStarted();
		assertStarted(GroupInform.class, started);
		assertEquals(1, started.getIntExtra("is_admin", -1));
		row(groups, 3).findViewById(R.id.btn_inform).performClick();
		assertEquals(0, nextStarted().getIntExtra("is_admin", -1));
		row(groups, 1).findViewById(R.id.btn_facebook).performClick();
		// The Facebook button opens the group's web page built from its id.
		assertEquals("http://www.facebook.com/groups/300001", nextStarted().getDataString());
		groups.findViewById(R.id.btn_fb_friend).performClick();
		assertStarted(FacebookFriend.class, nextStarted());
		groups.findViewById(R.id.btn_my_friend).performClick();
		assertStarted(SearchMyFriend.class, nextStarted());
	}

	@Test
	public void searchTappedTwiceShowsItsPageOnceAndAFailedPageLoadsAgain() throws Exception {
		String me = signIn().getString("id");
		// i runs from 10 to 40, giving 31 groups, one more than the first page of 30.
		for (int i = 10; i <= 40; i++) {
			makeGroup(me, "Club " + i, "");
		}
		PublicGroup groups = openGroups(30);
		// Two taps before anything settles; the count then staying at 30 shows that the second tap
		// did not append the page again.
		groups.findViewById(R.id.btn_search).performClick();
		groups.findViewById(R.id.btn_search).performClick();
		settle();
		assertEquals(30, groups.getListAdapter().getCount());
		// Hands the paging check to the shared helper, with the request path and the 31 rows
		// expected once every group is listed.
		pageAfterFailure(groups, "group/get_group_list", 31);
	}
}
