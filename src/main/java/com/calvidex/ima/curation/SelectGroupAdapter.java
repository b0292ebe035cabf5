/*
 * Shows the loaded group pages as one flat list, mapping each position to a page and a row in the
 * activity's group_list. The row count is the offset given at construction, so the activity builds
 * a new adapter after each page load rather than notifying this one.
 */
package com.calvidex.ima.curation;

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

public class SelectGroupAdapter extends BaseAdapter {
	
	private LayoutInflater mInflater;
	
	/**
	 * Rows loaded when the adapter was built; getCount returns it.
	 */
	private int offset;
	private int row_cnt;	//rows per page

	/**
	 * Held by reference: this is the same list the activity appends pages to.
	 */
	ArrayList<JSONArray> group_list;
	
	public SelectGroupAdapter(Context context, ArrayList<JSONArray> group_list, int offset, int row_cnt) {
		this.mInflater = LayoutInflater.from(context);
		
		this.offset = offset;
		this.row_cnt = row_cnt;
		this.group_list = group_list;
	}

	/**
	 * Caches a row's views on the recycled convertView so reuse skips findViewById.
	 */
	static class ViewHolder {
		TextView g_name;
		ImageView g_group_type;
	}

	@Override
	public int getCount() {
		return offset;
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.select_group_row, null);
			holder = new ViewHolder();
			
			holder.g_name = (TextView) convertView.findViewById(R.id.txt_name);
			holder.g_group_type = (ImageView) convertView.findViewById(R.id.img_group_type);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Example with row_cnt 30: position 65 reads page 2, row 5.
		int page_num = position/row_cnt;
		position = position%row_cnt;
		
		JSONObject item;
		
		try {
			item = group_list.get(page_num).getJSONObject(position);
		} catch (JSONException e) {
			convertView = null;
			return convertView;
		}
		
		try {
			// A missing name sets empty text, so a recycled row does not keep its old name.
			holder.g_name.setText("" + item.getString("name").trim());
		} catch (JSONException e) {
			holder.g_name.setText("");
		}
		
		try {
			// Type 1 shows the Facebook icon; any other type, or a missing type, shows the app
			// logo.
			if(item.getInt("type") == 1) {
				holder.g_group_type.setImageResource(R.drawable.btn_fb);
			} else {
				holder.g_group_type.setImageResource(R.drawable.logo);
			}
		} catch (JSONException e) {
			holder.g_group_type.setImageResource(R.drawable.logo);
		}
		
		return convertView;
	}
}
