/*
 * Tests for AddressGroup and AddressMember, which list the phone's contact groups and the contacts
 * in them. Contact groups and contacts are seeded before sign-in and opened from the groups tab.
 * The test checks group names and member counts, filtering by search text, per-group and
 * all-contact member lists, the dial and schedule buttons, and opening a contact. A group made
 * with 0 as its second argument is never listed, and a contact without a phone cannot be dialled.
 */
package com.calvidex.ima.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.calvidex.ima.R;
import com.calvidex.ima.memo.Schedule;

import org.junit.Test;

public class AddressTest extends GroupTestCase {

	@Test
	public void contactsTabListsGroupsAndTheirMembers() throws Exception {
		String family = contactGroup("family", 1);
		String work = contactGroup("Work", 1);
		contactGroup("Hidden", 0);
		contact(1, "Lee Jia", "010-2222", family, work);
		contact(2, "Kim Minsu", "010-1111", family);
		contact(3, "Park Hoon", "010-3333");
		contact(4, "Oh Nophone", null, work);
		signIn();

		AddressGroup groups = openTab(1);
		// Only the two groups made with 1 are listed; "Hidden" is not.
		assertEquals("family|Work", texts(groups, R.id.txt_name));
		// Each listed group has two members: the first contact belongs to both groups.
		assertEquals("(2)|(2)", texts(groups, R.id.txt_cnt));
		((EditText) groups.findViewById(R.id.edit_search)).setText("WOR");
		assertEquals(View.GONE, groups.findViewById(R.id.btn_all).getVisibility());
		// The query "WOR" matches "Work", so the filter ignores case. While a query is set, the
		// "all" button stays hidden.
		assertEquals("Work", texts(groups, R.id.txt_name));

		tap(groups, 0);
		Intent started = nextStarted();
		assertEquals(work, started.getStringExtra("group_id"));
		AddressMember members = launch(started);
		assertEquals("Lee Jia|Oh Nophone", texts(members, R.id.txt_name));
		row(members, 1).findViewById(R.id.btn_phone).performClick();
		// The contact without a phone number starts nothing from its phone button.
		assertNull(nextStarted());
		row(members, 0).findViewById(R.id.btn_phone).performClick();
		assertEquals("tel:010-2222", nextStarted().getDataString());

		groups.findViewById(R.id.btn_clear).performClick();
		assertEquals(View.VISIBLE, groups.findViewById(R.id.btn_all).getVisibility());
		groups.findViewById(R.id.btn_all).performClick();
		AddressMember all = launch(nextStarted());
		// The full list is sorted by name and leaves out the contact with no phone number.
		assertEquals("Kim Minsu|Lee Jia|Park Hoon", texts(all, R.id.txt_name));
		((EditText) all.findViewById(R.id.edit_search)).setText("park");
		assertEquals("010-3333", texts(all, R.id.txt_phone));
		row(all, 0).findViewById(R.id.btn_phone).performClick();
		started = nextStarted();
		assertEquals(Intent.ACTION_DIAL, started.getAction());
		assertEquals("tel:010-3333", started.getDataString());
		row(all, 0).findViewById(R.id.btn_schedule).performClick();
		started = nextStarted();
		assertStarted(Schedule.class, started);
		assertEquals("3", started.getStringExtra("friend_id"));
		assertEquals("Park Hoon", started.getStringExtra("friend_name"));
		// A contact opens Schedule with friend_type "A" and its contact id as friend_id.
		assertEquals("A", started.getStringExtra("friend_type"));
		tap(all, 0);
		// Tapping a contact row opens that contact's content URI.
		assertEquals("content://com.android.contacts/contacts/3", nextStarted().getDataString());
	}
}
