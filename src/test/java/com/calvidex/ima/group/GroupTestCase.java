/*
 * Shared base for the group-tab tests, which drive the real screens through Robolectric. Before
 * every test it registers ContactsProvider under the contacts authority, so the app's
 * ContactsContract queries and the contact helpers here reach the same provider. openTab walks
 * from MainActivity through Home and SubTab to one tab's activity. makeGroup and joinGroup post
 * the server requests the group screens send. row, text, texts and tap read and click list rows
 * after the main looper has idled. contactGroup and contact fill the provider with groups and data
 * rows, so a test must call contactGroup first to get the ids that contact expects.
 */
package com.calvidex.ima.group;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.ContentValues;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calvidex.ima.Home;
import com.calvidex.ima.ImaTestCase;
import com.calvidex.ima.MainActivity;
import com.calvidex.ima.R;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import contacts.ContactsProvider;

/** The group tab's tests: the phone's contacts stand-in, and helpers for the tab and its lists. */
public abstract class GroupTestCase extends ImaTestCase {

	/**
	 * Runs before each test, so any test can insert or query contacts without its own setup.
	 */
	@Before
	public void registerContacts() {
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
	}

	/**
	 * Opens the group tab from the app's start (Home's btn_group) as a signed-in user, chooses a
	 * tab and starts its screen from the tab's intent: Robolectric's TabHost keeps the tabs' specs
	 * but starts no tab screen.
	 */
	protected static <T extends Activity> T openTab(int tab) throws Exception {
		// Robolectric records activity starts instead of performing them, so each
		// launch(nextStarted()) starts by hand the screen the previous one asked for.
		Robolectric.buildActivity(MainActivity.class).setup();
		Home home = launch(nextStarted());
		home.findViewById(R.id.btn_group).performClick();
		SubTab sub = launch(nextStarted());
		// Selecting the tab only changes the TabHost's current spec; the next line reads that
		// spec's intent and starts its activity, for example index 2 for PublicGroup.
		sub.getTabHost().setCurrentTab(tab);
		return launch(shadowOf(shadowOf(sub.getTabHost()).getCurrentTabSpec()).getContentAsIntent());
	}

	/** Makes a group as MakeGroup sends it, its maker its admin. */
	protected static void makeGroup(String user_id, String name, String passwd) throws Exception {
		// offset 0 and row_cnt 30 ask for the same first page of 30 rows that the group lists
		// load.
		post("networking/make_ima_group", "user_id", user_id, "group_name", name, "passwd", passwd, "offset", "0", "row_cnt", "30");
	}

	/** Joins a group as JoinGroup sends it, as a member. */
	protected static void joinGroup(String user_id, String name, String passwd) throws Exception {
		// Sends the same paging fields as makeGroup, so the server answers both requests alike.
		post("networking/join_ima_group", "user_id", user_id, "group_name", name, "passwd", passwd, "offset", "0", "row_cnt", "30");
	}

	/** The group tab's online groups, once the given number of my groups has loaded. */
	protected static PublicGroup openGroups(final int rows) throws Exception {
		final PublicGroup groups = openTab(2);
		// The list loads asynchronously; await polls until the adapter holds exactly the expected
		// count, so a list that never reaches it fails in await rather than here.
		await(() -> groups.getListAdapter().getCount() == rows);
		return groups;
	}

	/** The row that the list shows at the position. */
	protected static View row(ListActivity list, int position) {
		// Idling runs pending layout, so the ListView has child views; getChildAt counts from the
		// first visible row, so position 5 with row 2 first visible reads child 3, and a row
		// scrolled off screen gives null.
		shadowOf(Looper.getMainLooper()).idle();
		ListView view = list.getListView();
		return view.getChildAt(position - view.getFirstVisiblePosition());
	}

	protected static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** The texts of a view of every row, in list order. */
	protected static String texts(ListActivity list, int id) {
		// Rows are joined with "|" with no separator before the first, so two rows give "Book
		// Club|Jazz Band" and an empty list gives "".
		String all = "";
		for (int i = 0; i < list.getListAdapter().getCount(); i++) {
			all += (i > 0 ? "|" : "") + text(row(list, i), id);
		}
		return all;
	}

	protected static void tap(ListActivity list, int position) {
		// The position is passed as both the position and the row id, so a listener that reads
		// either one sees the same number.
		list.getListView().performItemClick(row(list, position), position, position);
	}

	protected static void assertStarted(Class<?> screen, android.content.Intent intent) {
		// Compares class names; an intent with no component would throw a NullPointerException
		// here.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
	}

	/** A contact group in the phone's contacts; answers its id. */
	protected static String contactGroup(String title, int visible) {
		ContentValues values = new ContentValues();
		values.put(ContactsContract.Groups.TITLE, title);
		values.put(ContactsContract.Groups.GROUP_VISIBLE, visible);
		// The provider answers the new row's URI, and its last segment is the group id that
		// contact() stores as a GroupMembership row.
		return RuntimeEnvironment.getApplication().getContentResolver()
				.insert(ContactsContract.Groups.CONTENT_URI, values).getLastPathSegment();
	}

	/** A contact with a phone number (null: none) in the given contact groups. */
	protected static void contact(int id, String name, String phone, String... groups) {
		// A null phone skips the phone row; with no groups either, nothing is inserted and the
		// contact does not exist.
		if (phone != null) {
			data(id, name, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, phone);
		}
		for (String group : groups) {
			data(id, name, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, group);
		}
	}

	private static void data(int id, String name, String mimetype, String data1) {
		ContentValues values = new ContentValues();
		values.put(ContactsContract.Data.CONTACT_ID, id);
		values.put(ContactsContract.Data.DISPLAY_NAME, name);
		values.put(ContactsContract.Data.MIMETYPE, mimetype);
		values.put(ContactsContract.Data.DATA1, data1);
		// DATA2 is set to the mobile type on every row, the group-membership rows included.
		values.put(ContactsContract.Data.DATA2, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
		RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
	}
}
