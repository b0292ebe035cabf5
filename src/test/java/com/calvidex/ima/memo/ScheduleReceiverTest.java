/*
 * Tests the schedule's broadcast handling. On ACTION_BOOT_COMPLETED the receiver restores the
 * saved user and sets an alarm again for every coming memo, while the boot broadcast is still in
 * progress. The alarm's broadcast then posts a notification, whose tap opens MainActivity.
 */
package com.calvidex.ima.memo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calvidex.ima.ImaSingleton;
import com.calvidex.ima.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

public class ScheduleReceiverTest extends MemoCase {

	@Test
	public void remindersAfterAReboot() throws Exception {
		String me = signIn().getString("id");
		long now = System.currentTimeMillis();
		// Three hours past, so it gets no alarm, and only the 31 tennis memos count.
		memo("200001", "F", "Jisoo Park", "", "Long ago", now - 3 * HOUR);
		tennis("200002", "Hyun Lee");

		// After a reboot the saved user comes back and every coming memo gets its alarm again.
		ImaSingleton.getInstance().user_id = "";
		Context app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		await(() -> alarms().size() == 31);
		assertEquals(me, ImaSingleton.getInstance().user_id);
		// Robolectric orders ScheduledAlarm by trigger time, so the minimum is the alarm of the
		// soonest memo.
		ShadowAlarmManager.ScheduledAlarm first = Collections.min(alarms());
		// With current_date now, the past memo is excluded, so index 0 is "Tennis 1", the memo of
		// the earliest alarm.
		JSONObject memo = post("memo/get_memo_list", "user_id", me, "last_date", "0", "row_cnt", "30", "current_date",
				"" + now).getJSONArray("ret").getJSONObject(0);
		assertEquals(memo.getLong("todo_date") - 2 * HOUR, first.triggerAtTime);
		// The request code is the memo's reg_key, so each memo gets its own PendingIntent.
		assertEquals(memo.getInt("reg_key"), shadowOf(first.operation).getRequestCode());

		// The alarm's broadcast reaches the receiver, which shows the reminder.
		first.operation.send();
		NotificationManager notes = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		await(() -> shadowOf(notes).getAllNotifications().size() == 1);
		Notification note = shadowOf(notes).getAllNotifications().get(0);
		// The notification title shows the memo time in the default zone at minute precision.
		String when = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(memo.getLong("todo_date")));
		assertEquals("Schedule : " + when, note.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Hyun Lee : Tennis 1", note.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// Its tap opens the app.
		note.contentIntent.send();
		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void bootBroadcastLastsUntilTheAlarmsAreSet() throws Exception {
		signIn();
		tennis("200002", "Hyun Lee");

		// Boot is an ordered broadcast; once the receiver is done with it, Android may end the app,
		// so by then every alarm must be set again.
		final int[] set = { -1 };
		// The result receiver runs last, after the app's receivers have finished, and records how
		// many alarms exist at that moment.
		RuntimeEnvironment.getApplication().sendOrderedBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED), null,
				new BroadcastReceiver() {
					public void onReceive(Context context, Intent intent) {
						set[0] = alarms().size();
					}
				}, null, 0, null, null);
		// set starts at -1, so the wait ends only after the result receiver has run, even if it
		// saw zero alarms.
		await(() -> set[0] >= 0);
		assertEquals(31, set[0]);
	}
}
