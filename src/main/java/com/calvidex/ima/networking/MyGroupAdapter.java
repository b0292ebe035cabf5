/*
 * Turns the pages in MakeGroup's group_list into list rows. A position maps to page position /
 * row_cnt and index position % row_cnt, which holds only while every page but the last has row_cnt
 * rows. The count is the offset given to the constructor, so rows loaded later stay hidden until a
 * new adapter is built. Each row shows the group name and a button whose image and callback depend
 * on is_closed.
 */
package com.calvidex.ima.networking;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvidex.ima.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyGroupAdapter extends BaseAdapter {
	
	private int offset, row_cnt;
	ArrayList<JSONArray> group_list;

	private LayoutInflater mInflater;
    private Context context;

	/**
	 * context must be a MakeGroup, since row buttons cast it to call back into the activity.
	 */
	public MyGroupAdapter(Context context, ArrayList<JSONArray> group_list, int offset, int row_cnt) {
		mInflater = LayoutInflater.from(context);
		this.context = context;
		this.offset = offset;
		this.row_cnt = row_cnt;
		this.group_list = group_list;
	}
	/**
	 * Reports the rows loaded at construction, not the current size of group_list.
	 */
	public int getCount() {
		return offset;
	}
	public Object getItem(int arg0) {
		return null;
	}
	public long getItemId(int position) {
		return position;
	}
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.make_group_row, null);
			holder = new ViewHolder();
			holder.g_name = (TextView) convertView.findViewById(R.id.txt_name);
			holder.g_close = (ImageView) convertView.findViewById(R.id.btn_close);
			convertView.setTag(holder);
		} else {
			// Reused rows keep their holder, so the child views are looked up once per row view.
			holder = (ViewHolder) convertView.getTag();
		}
		// rows are stored in pages of row_cnt items each
		int page_num = position / row_cnt;
		// With row_cnt 30, position 45 gives page 1, index 15.
		int index = position % row_cnt;
		JSONObject item;
		try {
			item = group_list.get(page_num).getJSONObject(index);
		} catch (JSONException e1) {
			return null;
		}
		
		try {
			// A missing name leaves the row text blank.
			holder.g_name.setText(item.getString("name").trim());
		} catch (JSONException e1) {
			holder.g_name.setText("");
		}
		try {
			// An open group (is_closed 0) shows a plus image and requests state 1; any other value
			// shows minus and requests 0.
			if(item.getInt("is_closed")==0){
				holder.g_close.setImageResource(R.drawable.btn_plus);
				// The id goes on the view's tag so a reused row's listener reads the id of the row
				// now shown.
				holder.g_close.setTag(item.getInt("id"));	
				holder.g_close.setOnClickListener(new View.OnClickListener() {
					public void onClick(View btn_view) {
						((MakeGroup)context).manageGroupOpenClose((Integer)btn_view.getTag(), 1);
					}
				});
			}else{
				holder.g_close.setImageResource(R.drawable.btn_minus);
				holder.g_close.setTag(item.getInt("id"));	
				holder.g_close.setOnClickListener(new View.OnClickListener() {
					public void onClick(View btn_view) {
						((MakeGroup)context).manageGroupOpenClose((Integer)btn_view.getTag(), 0);
					}
				});
			}
		} catch (JSONException e) {}
		return convertView;
	}
	class ViewHolder {
		TextView g_name;
		ImageView g_close;
	}
}
