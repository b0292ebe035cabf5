/*
 * Shared helpers for the memo tests. memo posts set_memo as the signed-in user, so signIn must run
 * first, and tennis builds 31 memos in one-hour steps. row builds rows straight from the adapter,
 * so positions beyond the screen work. pick drives the date and time dialogs, confirm presses OK
 * in the latest alert, and alarms reads what the AlarmManager currently holds.
 */
package com.calvidex.ima.memo;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ListActivity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calvidex.ima.ImaSingleton;
import com.calvidex.ima.ImaTestCase;
import com.calvidex.ima.R;

import java.util.List;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/** What the memo tests share: memos made in the stand-in, the rows and the pickers of the screens. */
abstract class MemoCase extends ImaTestCase {

	/**
	 * One hour in milliseconds (3,600,000), used for memo times and for the two-hour gap between a
	 * memo and its alarm.
	 */
	static final long HOUR = 3600000L;

	/** Stores a memo of the signed-in user as set_memo.php is sent it, and answers it. */
	static JSONObject memo(String friend_id, String friend_type, String friend_name, String img_url, String title,
			long todo_date) throws Exception {
		return post("memo/set_memo", "user_id", ImaSingleton.getInstance().user_id, "friend_id", friend_id,
				"friend_type", friend_type, "img_url", img_url, "memo_id", "", "friend_name", friend_name, "title",
				title, "content", "", "todo_date", "" + todo_date);
	}

	/** 31 memos with the friend, one more than a page: "Tennis 1" to "Tennis 31", an hour apart from now on. */
	static void tennis(String friend_id, String friend_name) throws Exception {
		// now is read once, so "Tennis i" falls exactly i hours ahead: 1 hour for the first and 31
		// hours for the last, all in the future.
		long now = System.currentTimeMillis();
		for (int i = 1; i <= 31; i++) {
			memo(friend_id, "F", friend_name, "", "Tennis " + i, now + i * HOUR);
		}
	}

	/** The row of a list position, as the screen's adapter makes it for its list. */
	static View row(ListActivity screen, int position) {
		// A null convertView makes the adapter inflate a fresh row each time; the row is never
		// attached, so position 30 works on a short screen, and clicks reach the listeners the
		// adapter set.
		return screen.getListAdapter().getView(position, null, screen.getListView());
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/**
	 * Sets the text directly, with no key events.
	 */
	static void type(ListActivity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/** Picks a date and a time with the form's two buttons, as the user does. */
	static void pick(ListActivity screen, int year, int month, int day, int hour, int minute) {
		// month is zero-based as DatePickerDialog takes it, so 4 means May.
		screen.findViewById(R.id.btn_date).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(year, month, day);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling after each OK lets the dialog's callback update the form before the next button
		// is pressed.
		shadowOf(Looper.getMainLooper()).idle();
		screen.findViewById(R.id.btn_time).performClick();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(hour, minute);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses OK in the delete dialog that is showing. */
	static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idles so that the delete the OK button starts has been dispatched before the caller
		// awaits its result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The list holds the alarms that are set and not cancelled, so its size counts the live
	 * reminders.
	 */
	static List<ShadowAlarmManager.ScheduledAlarm> alarms() {
		return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE))
				.getScheduledAlarms();
	}
}
