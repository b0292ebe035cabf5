/*
 * Lists contacts for a group id passed in by intent, or every contact's phone numbers when the id
 * is "all", and opens a contact's card when a row is tapped. searchMember builds the query from
 * the group and search text and records in type which kind of rows it fetched. It then installs a
 * new AddressMemberAdapter. It runs once from onCreate and again on every edit or clear of the
 * search box.
 */
package com.calvidex.ima.group;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calvidex.ima.R;

public class AddressMember extends ListActivity {
	/**
	 * Column order matters: AddressMemberAdapter reads the contact id at index 1, the display name
	 * at 2 and the data value at 5.
	 */
	private static final String[] projection = new String[] {
        Phone._ID, Phone.CONTACT_ID,
        Phone.DISPLAY_NAME, Phone.MIMETYPE,
        Phone.TYPE, Phone.DATA };

	Cursor managedCursor = null;
	EditText edit_search;

	String group_id;
	int type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.address_member);

		// The group AddressGroup hands over, or "all" (all contacts) when none is given.
		group_id = getIntent().hasExtra("group_id") ? getIntent().getStringExtra("group_id") : "all";

		edit_search = (EditText) findViewById(R.id.edit_search);
		Button btn_clear = (Button) findViewById(R.id.btn_clear);

		// テキストを入力したとき
		TextWatcher watcher = new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s,
				int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s,
				int start, int before, int count) {
				searchMember(s.toString().trim());
			}
		};

		edit_search.addTextChangedListener(watcher);

		btn_clear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				edit_search.setText("");
				searchMember("");
			}
		});

		searchMember("");
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		String contact_id = ((TextView)v.findViewById(R.id.txt_id)).getText().toString().trim();

		Intent i = new Intent(Intent.ACTION_VIEW);
		Uri ui = ContactsContract.Contacts.CONTENT_URI;
		// The contact id, which the adapter writes into txt_id, is appended to the contacts URI,
		// so id 42 gives the contacts URI followed by /42.
		i.setData(Uri.parse(ui+"/"+contact_id));
		startActivity(i);
	}

	void searchMember(String search) {
		String where;
		String[] args = null;
		// The all case reads phone rows, one per number, so a contact with two numbers appears
		// twice; type 0 tells the adapter that column 5 is the phone number.
		if(group_id.equalsIgnoreCase("all")){
			if(search.equals("")) {
				where = "mimetype='vnd.android.cursor.item/phone_v2'";
			} else {
				where = "mimetype='vnd.android.cursor.item/phone_v2' AND display_name like ?";
				args = new String[] { "%" + search + "%" };
			}
        	type = 0;
        	managedCursor = managedQuery(Data.CONTENT_URI, projection, where, args,"display_name COLLATE LOCALIZED ASC");
		} else {
			// Otherwise group membership rows are read, whose data1 holds the group's row id,
			// written into the selection unquoted; type 1 tells the adapter to look up a phone
			// number separately when dialing.
			if(search.equals("")) {
				where = "data1 = "+group_id+" AND mimetype = 'vnd.android.cursor.item/group_membership'";
			} else {
				where = "data1 = "+group_id+" AND mimetype = 'vnd.android.cursor.item/group_membership' AND display_name like ?";
				args = new String[] { "%" + search + "%" };
			}
        	type = 1;
        	managedCursor = managedQuery(Data.CONTENT_URI, projection, where, args,"display_name COLLATE LOCALIZED ASC");
		}

        startManagingCursor(managedCursor);

		AddressMemberAdapter adapter = new AddressMemberAdapter(this, managedCursor, false, type);
		setListAdapter(adapter);
	}

	@Override
	protected void onDestroy() {
        if (managedCursor != null) {
            managedCursor = null;
        }
		super.onDestroy();
	}

}
