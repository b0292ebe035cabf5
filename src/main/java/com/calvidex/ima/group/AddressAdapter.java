/*
 * Binds group rows from a contacts cursor and, on every bind, runs a second query on the contacts
 * Data table to count that group's members. The count query runs on the calling thread, and its
 * cursor is closed straight after use.
 */
package com.calvidex.ima.group;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.Data;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvidex.ima.R;

/**
 * Binds the contact groups of AddressGroup's cursor: column 0 the group id, 1 the title. The
 * row's txt_id is read back by AddressGroup on a tap.
 */
public class AddressAdapter extends CursorAdapter {

	public AddressAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
	}

	/**
	 * A null cursor from the resolver shows an empty count instead of failing, and the count is
	 * fetched again each time the row is rebound.
	 */
	public void bindView(View view, Context context, Cursor cursor) {
		((TextView)view.findViewById(R.id.txt_id)).setText(cursor.getString(0));
		((TextView)view.findViewById(R.id.txt_name)).setText(cursor.getString(1));

		// How many contacts the group holds.
		Cursor members = context.getContentResolver().query(Data.CONTENT_URI, new String[] { Data.CONTACT_ID },
				Data.MIMETYPE + "=? AND " + GroupMembership.GROUP_ROW_ID + "=?",
				new String[] { GroupMembership.CONTENT_ITEM_TYPE, cursor.getString(0) }, null);
		((TextView)view.findViewById(R.id.txt_cnt)).setText(members == null ? "" : "(" + members.getCount() + ")");
		if (members != null) {
			members.close();
		}
	}

	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Inflating with a null parent drops the layout parameters set on the row layout's root.
		return LayoutInflater.from(context).inflate(R.layout.address_group_row, null);
	}
}
