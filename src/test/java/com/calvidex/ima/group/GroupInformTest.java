/*
 * Tests for GroupInform, the notices screen opened from a group row's notice icon. openNotices
 * waits until loading has finished and the expected number of rows is listed. write fills in the
 * form and saves it. stored counts the group's notices on the backend. The tests cover the group
 * admin adding, editing and deleting notices, the required title, a plain member's read-only view,
 * and a page that loads after a failure.
 */
package com.calvidex.ima.group;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.calvidex.ima.ImaSingleton;
import com.calvidex.ima.R;
import com.calvidex.ima.memo.GroupInform;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class GroupInformTest extends GroupTestCase {

	/** My only group's notices, opened with its row's notice icon, once the given rows have loaded. */
	private static GroupInform openNotices(final int rows) throws Exception {
		// Assumes the signed-in user has exactly one group, whose first row carries the notice
		// icon.
		row(openGroups(1), 0).findViewById(R.id.btn_inform).performClick();
		final GroupInform notices = launch(nextStarted());
		// The progress bar hides only once a load has ended, so both checks together mean the
		// requested rows are really in.
		await(() -> notices.findViewById(R.id.progressBar).getVisibility() == View.GONE
				&& notices.getListAdapter().getCount() == rows);
		return notices;
	}

	private static void write(GroupInform notices, String title, String content) {
		((EditText) notices.findViewById(R.id.edit_title)).setText(title);
		((EditText) notices.findViewById(R.id.edit_content)).setText(content);
		notices.findViewById(R.id.btn_save).performClick();
	}

	private static int stored(String group_info_id) throws Exception {
		return post("memo/get_group_inform_list", "user_id", ImaSingleton.getInstance().user_id, "group_info_id",
				group_info_id, "last_date", "0", "row_cnt", "30").getInt("cnt");
	}

	@Test
	public void adminAddsEditsAndDeletesNotices() throws Exception {
		makeGroup(signIn().getString("id"), "Book Club", "");
		final GroupInform notices = openNotices(0);
		// No notice yet: the admin gets the form at once.
		assertEquals(View.GONE, notices.findViewById(R.id.btn_add).getVisibility());
		assertEquals(View.VISIBLE, notices.findViewById(R.id.layout_add).getVisibility());
		// The padded title is listed trimmed, and the form closes after the save.
		write(notices, " Meeting ", "Friday at 7");
		await(() -> notices.getListAdapter().getCount() == 1);
		assertEquals(View.GONE, notices.findViewById(R.id.layout_add).getVisibility());
		assertEquals("Meeting", text(row(notices, 0), R.id.txt_title));
		assertEquals("Friday at 7", text(row(notices, 0), R.id.txt_content));
		// The notice's date is today's, in yyyy-MM-dd form.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), text(row(notices, 0), R.id.txt_date));

		// Tapping a notice and then "add" opens the form filled with that notice. Saving it edits
		// the notice, so the count stays at 1.
		tap(notices, 0);
		notices.findViewById(R.id.btn_add).performClick();
		assertEquals("Meeting", ((EditText) notices.findViewById(R.id.edit_title)).getText().toString());
		write(notices, "Meeting moved", "Saturday at 7");
		await(() -> notices.getListAdapter().getCount() == 1 && "Meeting moved".equals(text(row(notices, 0), R.id.txt_title)));
		assertEquals("Saturday at 7", text(row(notices, 0), R.id.txt_content));

		row(notices, 0).findViewById(R.id.btn_delete).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("삭제하시겠습니까?", org.robolectric.Shadows.shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Once the last notice is deleted the list is empty, so the admin gets the form straight
		// away again.
		await(() -> notices.getListAdapter().getCount() == 0 && notices.findViewById(R.id.layout_add).getVisibility() == View.VISIBLE);
		assertEquals(0, stored(notices.getIntent().getStringExtra("group_info_id")));
	}

	@Test
	public void noticeNeedsATitle() throws Exception {
		makeGroup(signIn().getString("id"), "Book Club", "");
		GroupInform notices = openNotices(0);
		// A title of only spaces counts as empty. It is refused with a toast, and nothing is
		// stored.
		write(notices, "  ", "No title");
		assertEquals("제목은 필수로 입력하세요.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, stored(notices.getIntent().getStringExtra("group_info_id")));
	}

	@Test
	public void memberOnlyReadsNotices() throws Exception {
		String other = registerUser("100009", "Jun Seo", "music").getString("id");
		// The group belongs to another user and is joined with its password, so the signed-in user
		// is only a member.
		makeGroup(other, "Jazz Band", "1234");
		joinGroup(signIn().getString("id"), "Jazz Band", "1234");
		// The group id is looked up through the owner's group list.
		String group_info_id = post("group/get_group_list", "user_id", other, "last_date", "0", "row_cnt", "30")
				.getJSONArray("ret").getJSONObject(0).getString("id");
		// An empty inform_id creates a new notice rather than editing one.
		post("memo/set_group_inform", "user_id", other, "inform_id", "", "group_info_id", group_info_id, "title",
				"Rehearsal", "content", "");

		GroupInform notices = openNotices(1);
		assertEquals("Rehearsal", text(row(notices, 0), R.id.txt_title));
		// A member sees no add button, no form and no delete button.
		assertEquals(View.GONE, notices.findViewById(R.id.btn_add).getVisibility());
		assertEquals(View.GONE, notices.findViewById(R.id.layout_add).getVisibility());
		assertEquals(View.GONE, row(notices, 0).findViewById(R.id.btn_delete).getVisibility());
	}

	@Test
	public void nextPageAfterAFailedOne() throws Exception {
		String me = signIn().getString("id");
		makeGroup(me, "Book Club", "");
		String group_info_id = post("group/get_group_list", "user_id", me, "last_date", "0", "row_cnt", "30")
				.getJSONArray("ret").getJSONObject(0).getString("id");
		// Notices are numbered 1 to 31, so one notice is left beyond the first page of 30.
		for (int i = 1; i <= 31; i++) {
			post("memo/set_group_inform", "user_id", me, "inform_id", "", "group_info_id", group_info_id, "title",
					"Notice " + i, "content", "");
		}
		GroupInform notices = openNotices(30);
		pageAfterFailure(notices, "memo/get_group_inform_list", 31);
		// Row 30 is built straight from the adapter, because it may be off screen. Holding "Notice
		// 1", the oldest notice, it shows that the page loaded after the failure follows the first
		// page in order.
		assertEquals("Notice 1", text(notices.getListAdapter().getView(30, null, notices.getListView()), R.id.txt_title));
	}
}
