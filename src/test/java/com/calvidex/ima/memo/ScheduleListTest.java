/*
 * Tests the group tab's schedule tab (ScheduleList), which lists my coming memos across every
 * friend. The tests check that past memos are left out, that an edit keeps the picture and moves
 * the alarm, and that a delete cancels the alarm. They also check that a row click opens the
 * person by friend type, that a memo without content clears the form, and that paging continues
 * after a failed load.
 */
package com.calvidex.ima.memo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.calvidex.ima.MainActivity;
import com.calvidex.ima.ImaSingleton;
import com.calvidex.ima.R;
import com.calvidex.ima.group.SubTab;
import com.calvidex.ima.user.UserProfile3;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

import backend.Rows;

public class ScheduleListTest extends MemoCase {

	/**
	 * The picture address of the Facebook friend's memo, used to check that an edit keeps it.
	 */
	private static final String PIC = "http://app.example/api/user/get_user_image.php?type=F&size=T&user_id=200001";

	/** From the app's start: Home's group button, then the group tab's schedule tab, loaded to the given rows. */
	private static ScheduleList openTab(final int rows) throws Exception {
		// The same walk as GroupTestCase.openTab, but here the tab is found by its tag, "tab_4",
		// not by its index.
		Robolectric.buildActivity(MainActivity.class).setup();
		Activity home = launch(nextStarted());
		home.findViewById(R.id.btn_group).performClick();
		SubTab tabs = launch(nextStarted());
		// Robolectric's TabHost keeps the tabs' specs but starts no tab activity: start tab_4's.
		ShadowTabHost.ShadowTabSpec spec = Shadow.extract(shadowOf(tabs.getTabHost()).getSpecByTag("tab_4"));
		final ScheduleList list = launch(spec.getContentAsIntent());
		await(() -> list.getListAdapter().getCount() == rows);
		return list;
	}

	/** All my coming memos, as the stand-in keeps them. */
	private static JSONArray stored() throws Exception {
		// last_date 0 and current_date now ask for the first page of coming memos in date order,
		// so index 0 is the soonest.
		return post("memo/get_memo_list", "user_id", ImaSingleton.getInstance().user_id, "last_date", "0", "row_cnt",
				"30", "current_date", "" + System.currentTimeMillis()).getJSONArray("ret");
	}

	@Test
	public void allMySchedules() throws Exception {
		signIn();
		// Next year, so any date picked in it lies in the future.
		int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
		long now = System.currentTimeMillis();
		// An hour in the past, so it is left out and the tab shows 2 rows.
		memo("42", "A", "Mom", "", "Call", now - HOUR);
		memo("200001", "F", "Jisoo Park", PIC, "Coffee", now + 24 * HOUR);
		memo("200002", "F", "Hyun Lee", "", "Tennis", now + 48 * HOUR);

		// Only the coming memos, of every friend.
		final ScheduleList list = openTab(2);
		assertEquals("Jisoo Park", text(row(list, 0), R.id.txt_name));
		assertEquals("Coffee", text(row(list, 0), R.id.txt_title));
		assertEquals("Hyun Lee", text(row(list, 1), R.id.txt_name));

		// Edit: the form opens on the memo; the save keeps the picture and sets the alarm.
		row(list, 0).findViewById(R.id.btn_update).performClick();
		assertEquals(View.VISIBLE, list.findViewById(R.id.layout_add).getVisibility());
		// January 10 of next year is later than the other memo, due in 48 hours, so after the save
		// this memo moves to row 1.
		pick(list, year, 0, 10, 9, 0);
		type(list, R.id.edit_title, "Coffee and cake");
		list.findViewById(R.id.btn_save).performClick();
		await(() -> list.getListAdapter().getCount() == 2 && text(row(list, 1), R.id.txt_title).equals("Coffee and cake"));
		assertEquals(View.GONE, list.findViewById(R.id.layout_add).getVisibility());
		JSONObject coffee = stored().getJSONObject(1);
		assertEquals(PIC, coffee.getString("img_url"));
		assertEquals(1, alarms().size());
		// The alarm fires two hours before the memo, and it is the only one, because just this
		// memo was saved from the screen.
		assertEquals(coffee.getLong("todo_date") - 2 * HOUR, alarms().get(0).triggerAtTime);
		Intent reminder = shadowOf(alarms().get(0).operation).getSavedIntent();
		assertEquals("Jisoo Park", reminder.getStringExtra("friend_name"));
		assertEquals("Coffee and cake", reminder.getStringExtra("title"));

		// Delete: asked, the alarm cancelled, the memo gone.
		row(list, 1).findViewById(R.id.btn_delete).performClick();
		// The delete only goes ahead after OK in the dialog.
		confirm();
		await(() -> list.getListAdapter().getCount() == 1);
		// Deleting cancels the memo's alarm, so none is left.
		assertEquals(0, alarms().size());
		assertEquals("Tennis", stored().getJSONObject(0).getString("title"));
	}

	@Test
	public void rowOpensThePersonByType() throws Exception {
		signIn();
		long now = System.currentTimeMillis();
		JSONObject hana = registerUser("200009", "Hana Seo", "music");
		memo("42", "A", "Mom", "", "Call", now + HOUR);
		memo(hana.getString("id"), "M", "Hana Seo", "", "Study", now + 2 * HOUR);
		memo("200001", "F", "Jisoo Park", PIC, "Coffee", now + 3 * HOUR);
		memo("7", "I", "Dad", "", "Visit", now + 4 * HOUR);
		ScheduleList list = openTab(4);
		ListView rows = list.getListView();

		rows.performItemClick(row(list, 0), 0, 0);
		Intent contact = nextStarted();
		assertEquals(Intent.ACTION_VIEW, contact.getAction());
		// Type A opens the phone contact whose id is the memo's friend_id.
		assertEquals("content://com.android.contacts/contacts/42", contact.getDataString());

		rows.performItemClick(row(list, 1), 1, 1);
		assertEquals(UserProfile3.class.getName(), nextStarted().getComponent().getClassName());
		// Type M stores the member's id, name and tag in the singleton's user_info for
		// UserProfile3.
		JSONObject member = ImaSingleton.getInstance().user_info;
		assertEquals(hana.getString("id"), member.getString("id"));
		assertEquals("Hana Seo", member.getString("name"));
		assertEquals("music", member.getString("tag"));

		rows.performItemClick(row(list, 2), 2, 2);
		// Type F opens the Facebook profile page by friend id.
		assertEquals("http://www.facebook.com/200001", nextStarted().getDataString());

		rows.performItemClick(row(list, 3), 3, 3);
		assertEquals("아이폰에 저장된 주소록이라 볼 수 없습니다.", ShadowToast.getTextOfLatestToast());
		assertTrue(nextStarted() == null);
	}

	@Test
	public void memoWithoutContentEmptiesTheForm() throws Exception {
		String me = signIn().getString("id");
		long now = System.currentTimeMillis();
		// Posted directly so that this memo has content; memo() always sends it empty.
		post("memo/set_memo", "user_id", me, "friend_id", "200001", "friend_type", "F", "img_url", "", "memo_id", "",
				"friend_name", "Jisoo Park", "title", "Dinner", "content", "Gangnam", "todo_date", "" + (now + HOUR));
		memo("200002", "F", "Hyun Lee", "", "Call", now + 2 * HOUR);
		Rows.memoWithoutContent("Call");
		ScheduleList list = openTab(2);
		// Opening the memo with content fills the field; opening the memo without content must
		// then clear it, not keep the earlier text.
		row(list, 0).findViewById(R.id.btn_update).performClick();
		row(list, 1).findViewById(R.id.btn_update).performClick();
		assertEquals("", ((EditText) list.findViewById(R.id.edit_content)).getText().toString());
	}

	@Test
	public void nextPageAfterAFailedOne() throws Exception {
		signIn();
		tennis("200001", "Jisoo Park");
		// 31 memos fill one page of 30 with one row left for the next page.
		pageAfterFailure(openTab(30), "memo/get_memo_list", 31);
	}
}
