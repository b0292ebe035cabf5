/*
 * Binds memo records, held as a list of JSON arrays with row_cnt objects per page, to the rows of
 * an Android list view. The count of rows is whatever offset the caller passes in. getView maps
 * each flat row position to a page and an index within it, then fills the date, title and content
 * fields. When is_admin is nonzero, a delete button passes the memo's "_id" to the hosting
 * GroupInform screen.
 */
package com.calvidex.ima.memo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.calvidex.ima.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupInformAdapter extends BaseAdapter {
	
	private LayoutInflater mInflater;
	private Context context;
	private int row_cnt;
	/**
	 * Reported by getCount as the number of rows, so it must not exceed the number of objects held
	 * across memo_list.
	 */
	private int offset;
	ArrayList<JSONArray> memo_list;
	private int is_admin;
	
	public GroupInformAdapter(Context context, ArrayList<JSONArray> memo_list, int offset, int row_cnt, int is_admin){
		mInflater = LayoutInflater.from(context);
		this.context = context;
		this.offset = offset;
		this.row_cnt = row_cnt;
		this.memo_list = memo_list;
		this.is_admin = is_admin;
	}
	
	@Override
	public int getCount() {
		return this.offset;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	class ViewHolder {
		TextView g_date;
		TextView g_title;
		TextView g_content;
		Button g_delete;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A fresh row is inflated once and its views are cached in a ViewHolder kept as the view's
		// tag, so recycled rows skip the findViewById lookups.
		if(convertView == null) {
			convertView = mInflater.inflate(R.layout.group_inform_row, null);
			holder = new ViewHolder();
			holder.g_date = (TextView) convertView.findViewById(R.id.txt_date);
			holder.g_title = (TextView) convertView.findViewById(R.id.txt_title);
			holder.g_content = (TextView) convertView.findViewById(R.id.txt_content);
			holder.g_delete = (Button) convertView.findViewById(R.id.btn_delete);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// memos are stored page by page, row_cnt entries per page
		int jsonArrayIdx = position / this.row_cnt;
		// With row_cnt 10, position 23 gives page 2 and index 3.
		int jsonObjectIdx = position % this.row_cnt;
		JSONObject info;
		
		try {
			info = this.memo_list.get(jsonArrayIdx).getJSONObject(jsonObjectIdx);
		} catch (JSONException e1) {
			convertView = null;
			return convertView;
		}
		
		try {
			// Keeps only the text before the first space of reg_date.
			holder.g_date.setText(info.getString("reg_date").split(" ")[0]);
		} catch (JSONException e) {
			holder.g_date.setText("");
		}
		try {
			holder.g_title.setText(info.getString("title"));
		} catch (JSONException e) {
			holder.g_title.setText("");
		}
		try {
			holder.g_content.setText(info.getString("content"));
		} catch (JSONException e) {
			holder.g_content.setText("");
		}
		
		// A nonzero is_admin shows the delete action, whose tag carries the memo's "_id" for the
		// click handler.
		if(this.is_admin == 0){
			holder.g_delete.setVisibility(View.GONE);
		} else {
			try {
				holder.g_delete.setTag(info.getString("_id"));
				holder.g_delete.setOnClickListener(new View.OnClickListener(){
	
					@Override
					public void onClick(View v) {
						// The cast requires the adapter's context to be a GroupInform activity.
						String memoId = (String) v.getTag();
						((GroupInform) GroupInformAdapter.this.context).deleteMemo(memoId);
					}
					
				});
			} catch (JSONException e) {
			}
		}
		return convertView;
	}
}
