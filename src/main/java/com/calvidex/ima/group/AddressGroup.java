/*
 * Lists the device's visible, non-deleted contact groups sorted by title, and opens AddressMember
 * for a tapped group or, through the all button, for every contact. Typing calls searchGroup,
 * which queries again with a title filter and swaps in a new adapter. The clear button empties the
 * box and restores the full list.
 */
package com.calvidex.ima.group;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.Groups;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calvidex.ima.R;

public class AddressGroup extends ListActivity {

	private static final String[] GROUP_PROJECTION = new String[] {
		Groups._ID, Groups.TITLE
	};

	EditText edit_search;
	Button btn_all;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.address_group);
		Cursor cursor = getContentResolver().query(
			Groups.CONTENT_URI, GROUP_PROJECTION,
			Groups.DELETED + " = 0 AND "+Groups.GROUP_VISIBLE + " = 1", null,
			Groups.TITLE + " COLLATE LOCALIZED ASC");
		startManagingCursor(cursor);

		AddressAdapter adapter = new AddressAdapter(this, cursor, true);
		setListAdapter(adapter);

		btn_all = (Button) findViewById(R.id.btn_all);
		btn_all.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				// The literal "all" makes AddressMember list every contact's phone rows instead of
				// one group's members.
				bundle.putString("group_id", "all");
				Intent i = new Intent(AddressGroup.this,
						AddressMember.class);
				i.putExtras(bundle);
			    startActivity(i);
			}
		});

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
				btn_all.setVisibility(View.GONE);
				// Each change runs a new query and replaces the adapter; the replaced
				// adapter's cursor is closed.
				searchGroup(s.toString().trim());
			}
		};

		edit_search.addTextChangedListener(watcher);

		btn_clear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// setText("") fires onTextChanged, which hides the all button and runs
				// searchGroup(""), so the button must be made visible after this line, not before.
				edit_search.setText("");
				btn_all.setVisibility(View.VISIBLE);
				searchGroup("");
			}
		});

	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The group id is read back from the row's txt_id text.
		String group_id = ((TextView)v.findViewById(R.id.txt_id)).getText().toString().trim();

		Bundle bundle = new Bundle();
		bundle.putString("group_id", group_id);
		Intent i = new Intent(AddressGroup.this,
				AddressMember.class);
		i.putExtras(bundle);
	    startActivity(i);
	}

	void searchGroup(String search){
		// The old cursor is taken before the adapter is replaced and closed only after the new
		// adapter is set, so the list is never bound to a closed cursor.
		Cursor old_cursor = ((AddressAdapter) getListAdapter()).getCursor();
		// The search text is a bound LIKE argument wrapped in %, so "fam" matches any title
		// containing fam, an empty string matches every title, and a typed % or _ acts as a
		// wildcard.
		Cursor cursor = getContentResolver().query(
			Groups.CONTENT_URI, GROUP_PROJECTION,
			Groups.DELETED + " = 0 AND "+Groups.GROUP_VISIBLE + " = 1 AND "+Groups.TITLE+" like ?",
			new String[] { "%" + search + "%" },
			Groups.TITLE + " COLLATE LOCALIZED ASC");
		startManagingCursor(cursor);

		AddressAdapter adapter = new AddressAdapter(this, cursor, true);
		setListAdapter(adapter);
		stopManagingCursor(old_cursor);
		old_cursor.close();
	}

}
