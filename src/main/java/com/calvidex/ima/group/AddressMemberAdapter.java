/*
 * Binds contact rows from AddressMember's cursor into address_member_row views, showing the
 * contact id and name and wiring a schedule button and a phone button. The schedule button opens
 * Schedule for that contact. The phone button opens the dialer, taking the number from the row
 * itself when type is 0 or looking it up by contact id when type is 1.
 */
package com.calvidex.ima.group;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.calvidex.ima.R;
import com.calvidex.ima.memo.Schedule;

public class AddressMemberAdapter extends CursorAdapter {

	Context activity;
	int type;
	/**
	 * Used only for the phone lookup in type 1 rows; the number lands at index 3.
	 */
	private static final String[] projection = new String[] {
        Phone.CONTACT_ID, Phone.MIMETYPE,
        Phone.TYPE, Phone.DATA };

    public AddressMemberAdapter(Context context, Cursor c, boolean autoRequery, int type) {
        super(context, c, autoRequery);
        this.activity = context;
        this.type = type;
    }

	/**
	 * Listeners are set again on every bind because recycled row views still carry the previous
	 * row's tags and listeners.
	 */
	public void bindView(View view, Context context, Cursor cursor) {
		((TextView)view.findViewById(R.id.txt_id)).setText(cursor.getString(1));
		((TextView)view.findViewById(R.id.txt_name)).setText(cursor.getString(2));
		((Button)view.findViewById(R.id.btn_schedule)).setTag(cursor.getString(1)+","+cursor.getString(2));

		((Button)view.findViewById(R.id.btn_schedule)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.i("ggg",(String)v.getTag());

				// The tag is the id and then the name, joined by a comma; the name parts are
				// rejoined with nothing between them, so the tag "42,Lee, Ann" yields id 42 and
				// name "Lee Ann".
				String friend_data[] = ((String)v.getTag()).split(",");
				String friend_id = friend_data[0];
				String friend_name = "";

				for(int i = 1 ; i < friend_data.length ;  i++) {
					friend_name += friend_data[i];
				}
				Bundle bundle = new Bundle();
				bundle.putString("friend_id", friend_id);
				bundle.putString("friend_name", friend_name);
				bundle.putString("friend_type", "A");

				Intent intent = new Intent(activity, Schedule.class);
				intent.putExtras(bundle);
				activity.startActivity(intent);
			}
		});

		if(type == 0) {
			((TextView)view.findViewById(R.id.txt_phone)).setText(cursor.getString(5));
			((Button)view.findViewById(R.id.btn_phone)).setTag(cursor.getString(5));

			((Button)view.findViewById(R.id.btn_phone)).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String phone = (String) v.getTag();
					// ACTION_DIAL only fills in the dialer; the user still places the call.
					activity.startActivity(new Intent(Intent.ACTION_DIAL,
							Uri.parse("tel:"+phone)));
				}
			});
		} else {
			((Button)view.findViewById(R.id.btn_phone)).setTag(cursor.getString(1));

			((Button)view.findViewById(R.id.btn_phone)).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String contact_id = (String) v.getTag();
					// contact_id comes from the tag, which holds the value of column 1, and is
					// placed in the selection unquoted.
					Cursor data = activity.getContentResolver().query(Data.CONTENT_URI,
							projection,
							"contact_id="+contact_id+" AND mimetype='vnd.android.cursor.item/phone_v2'", null, null);
					// 最初に見つかった番号に電話する
			        if (data.moveToFirst()) {
			        	String phone = data.getString(3);
						activity.startActivity(new Intent(Intent.ACTION_DIAL,
								Uri.parse("tel:"+phone)));
			        }
			        data.close();
				}
			});
		}

	}

	public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.address_member_row, null);

        return view;
    }
}
