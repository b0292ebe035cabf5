/*
 * Tests the per-friend Schedule screen. It covers opening the screen from the Facebook friend
 * list, then adding, editing and deleting a memo while its alarm is set, moved and cancelled. It
 * also covers the required title, a save with no date or time picked, a form left empty by a memo
 * without content, and paging.
 */
package com.calvidex.ima.memo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.calvidex.ima.ImaSingleton;
import com.calvidex.ima.R;
import com.calvidex.ima.group.FacebookFriend;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Rows;

public class ScheduleTest extends MemoCase {

	/** My memos about the friend, as the stand-in keeps them. */
	private static JSONArray stored(String friend_id, String friend_type) throws Exception {
		// The by-friend list of memos, in date order, which the index-based checks below rely on.
		return post("memo/get_memo_list_by_user", "user_id", ImaSingleton.getInstance().user_id, "friend_id", friend_id,
				"friend_type", friend_type, "last_date", "0", "row_cnt", "30").getJSONArray("ret");
	}

	@Test
	public void scheduleWithAFacebookFriend() throws Exception {
		signIn();
		int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
		memo("200001", "F", "Jisoo Park", "", "Coffee", System.currentTimeMillis() + 24 * HOUR);

		// The Facebook friend list starts the schedule with the friend's id, type and picture.
		final FacebookFriend friends = launch(new Intent(RuntimeEnvironment.getApplication(), FacebookFriend.class));
		// The friend list loads 3 Facebook friends; row 0 opens the schedule with the friend whose
		// memo exists.
		await(() -> friends.getListAdapter().getCount() == 3);
		row(friends, 0).findViewById(R.id.btn_schedule).performClick();
		Intent start = nextStarted();
		assertEquals("F", start.getStringExtra("friend_type"));
		final Schedule schedule = launch(start);
		await(() -> schedule.getListAdapter().getCount() == 1);
		assertEquals("Coffee", text(row(schedule, 0), R.id.txt_title));

		// A new memo: its moment picked, saved, and its alarm set two hours before it.
		schedule.findViewById(R.id.btn_add).performClick();
		assertEquals(View.VISIBLE, schedule.findViewById(R.id.layout_add).getVisibility());
		// Month 4 is May; the date button shows it unpadded, "year-5-20", while the row at 597
		// shows "05".
		pick(schedule, year, 4, 20, 19, 30);
		assertEquals(year + "-5-20", ((Button) schedule.findViewById(R.id.btn_date)).getText().toString());
		type(schedule, R.id.edit_title, "Dinner");
		type(schedule, R.id.edit_content, "Gangnam");
		schedule.findViewById(R.id.btn_save).performClick();
		await(() -> schedule.getListAdapter().getCount() == 2);
		// Index 1, because the new May memo comes after the one due tomorrow.
		JSONObject dinner = stored("200001", "F").getJSONObject(1);
		assertEquals("Dinner", text(row(schedule, 1), R.id.txt_title));
		assertEquals(year + "-05-20 19:30", text(row(schedule, 1), R.id.txt_date));
		// The screen saved the friend's picture address passed from the friend list, even though
		// no picture was typed.
		assertTrue(dinner.getString("img_url").startsWith("http://app.example/"));
		assertEquals(1, alarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().get(0);
		assertEquals(dinner.getLong("todo_date") - 2 * HOUR, alarm.triggerAtTime);
		// The request code is the memo's reg_key, which lets an edit or delete find the same
		// alarm.
		assertEquals(dinner.getInt("reg_key"), shadowOf(alarm.operation).getRequestCode());
		Bundle extras = shadowOf(alarm.operation).getSavedIntent().getExtras();
		assertEquals("Jisoo Park", extras.getString("friend_name"));
		assertEquals("Dinner", extras.getString("title"));

		// The row's update button edits it; its alarm moves with it.
		row(schedule, 1).findViewById(R.id.btn_update).performClick();
		// The form opens filled with the memo being edited.
		assertEquals("Dinner", ((EditText) schedule.findViewById(R.id.edit_title)).getText().toString());
		pick(schedule, year, 4, 21, 20, 0);
		type(schedule, R.id.edit_title, "Late dinner");
		schedule.findViewById(R.id.btn_save).performClick();
		await(() -> schedule.getListAdapter().getCount() == 2 && text(row(schedule, 1), R.id.txt_title).equals("Late dinner"));
		dinner = stored("200001", "F").getJSONObject(1);
		// Still one alarm after the edit, now at the new time and with the new title, so the old
		// one was replaced.
		assertEquals(1, alarms().size());
		alarm = alarms().get(0);
		assertEquals(dinner.getLong("todo_date") - 2 * HOUR, alarm.triggerAtTime);
		assertEquals("Late dinner", shadowOf(alarm.operation).getSavedIntent().getStringExtra("title"));

		// The delete button asks, cancels the alarm and deletes the memo.
		row(schedule, 1).findViewById(R.id.btn_delete).performClick();
		confirm();
		await(() -> schedule.getListAdapter().getCount() == 1);
		assertEquals(0, alarms().size());
		// One memo is left: the one set up at the start.
		assertEquals(1, stored("200001", "F").length());
	}

	/** Starts the schedule with the member as the member lists (SearchUserAdapter) do. */
	private static Schedule scheduleWith(String friend_id, String friend_name) throws Exception {
		// friend_type "M" and no picture, as the member lists send it.
		Bundle bundle = new Bundle();
		bundle.putString("friend_id", friend_id);
		bundle.putString("friend_type", "M");
		bundle.putString("friend_name", friend_name);
		final Schedule schedule = launch(new Intent(RuntimeEnvironment.getApplication(), Schedule.class).putExtras(bundle));
		// With no memo yet the form opens by itself.
		await(() -> schedule.findViewById(R.id.layout_add).getVisibility() == View.VISIBLE);
		return schedule;
	}

	@Test
	public void memoWithoutTitleIsNotSent() throws Exception {
		signIn();
		String hana = registerUser("200009", "Hana Seo", "music").getString("id");
		Schedule schedule = scheduleWith(hana, "Hana Seo");
		// A title of only spaces is rejected: a toast appears, with no dialog, no alarm and
		// nothing stored.
		type(schedule, R.id.edit_title, "  ");
		type(schedule, R.id.edit_content, "Study");
		schedule.findViewById(R.id.btn_save).performClick();

		assertEquals("제목은 필수로 입력하세요.", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(0, alarms().size());
		assertEquals(0, stored(hana, "M").length());
	}

	@Test
	public void memoWithoutPickedDateIsSavedAtNow() throws Exception {
		signIn();
		String hana = registerUser("200009", "Hana Seo", "music").getString("id");
		final Schedule schedule = scheduleWith(hana, "Hana Seo");
		// December 25 of next year (month 11), far later than the unpicked memo below.
		pick(schedule, Calendar.getInstance().get(Calendar.YEAR) + 1, 11, 25, 14, 0);
		type(schedule, R.id.edit_title, "Party");
		schedule.findViewById(R.id.btn_save).performClick();
		await(() -> schedule.getListAdapter().getCount() == 1);

		// The next memo, with no date or time picked, is saved at the moment of saving.
		schedule.findViewById(R.id.btn_add).performClick();
		type(schedule, R.id.edit_title, "Call");
		// Read just before the save; the stored time must fall within a minute of it.
		long before = System.currentTimeMillis();
		schedule.findViewById(R.id.btn_save).performClick();
		await(() -> schedule.getListAdapter().getCount() == 2);
		// The list runs by date, so the memo of now comes before the one of next December.
		JSONObject call = stored(hana, "M").getJSONObject(0);
		assertEquals("Call", call.getString("title"));
		assertTrue(Math.abs(call.getLong("todo_date") - before) < 60000);
	}

	/** Starts the schedule with the Facebook friend Jisoo Park, once its first rows have loaded. */
	private static Schedule jisooSchedule(int rows) throws Exception {
		final Schedule schedule = launch(new Intent(RuntimeEnvironment.getApplication(), Schedule.class)
				.putExtra("friend_id", "200001").putExtra("friend_type", "F").putExtra("friend_name", "Jisoo Park"));
		await(() -> schedule.getListAdapter().getCount() == rows);
		return schedule;
	}

	@Test
	public void memoWithoutContentEmptiesTheForm() throws Exception {
		String me = signIn().getString("id");
		long now = System.currentTimeMillis();
		// Posted directly so that this memo has content; memo() always sends it empty.
		post("memo/set_memo", "user_id", me, "friend_id", "200001", "friend_type", "F", "img_url", "", "memo_id", "",
				"friend_name", "Jisoo Park", "title", "Dinner", "content", "Gangnam", "todo_date", "" + (now + 24 * HOUR));
		memo("200001", "F", "Jisoo Park", "", "Call", now + 48 * HOUR);
		Rows.memoWithoutContent("Call");
		Schedule schedule = jisooSchedule(2);
		EditText content = (EditText) schedule.findViewById(R.id.edit_content);

		// The update button, then a tap on the row: the memo with no content empties the field.
		row(schedule, 0).findViewById(R.id.btn_update).performClick();
		// Opening the memo without content after the one with content clears the field.
		row(schedule, 1).findViewById(R.id.btn_update).performClick();
		assertEquals("", content.getText().toString());
		ListView list = schedule.getListView();
		// A row tap fills the form the same way as the update button, and it also clears the
		// content.
		list.performItemClick(row(schedule, 0), 0, 0);
		list.performItemClick(row(schedule, 1), 1, 1);
		assertEquals("", content.getText().toString());
		// Saving with the field empty stores empty content, so no text from the earlier memo
		// remains.
		schedule.findViewById(R.id.btn_save).performClick();
		await(() -> schedule.findViewById(R.id.layout_add).getVisibility() == View.GONE);
		assertEquals("", stored("200001", "F").getJSONObject(1).getString("content"));
	}

	@Test
	public void nextPageAfterAFailedOne() throws Exception {
		signIn();
		tennis("200001", "Jisoo Park");
		Schedule schedule = jisooSchedule(30);
		// The first page held 30 memos; after the retry, row 30 is the 31st and latest memo.
		pageAfterFailure(schedule, "memo/get_memo_list_by_user", 31);
		assertEquals("Tennis 31", text(row(schedule, 30), R.id.txt_title));
	}
}
