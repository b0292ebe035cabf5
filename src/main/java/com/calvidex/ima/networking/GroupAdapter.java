package com.calvidex.ima.networking;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calvidex.ima.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter for the group search results. It uses the same paging as the memo list: position /
 * row_cnt selects the page and position % row_cnt selects the entry.
 */
public class GroupAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	ArrayList<JSONArray> group_list;
	private int offset;
	private int row_cnt;

	public GroupAdapter(Context context, ArrayList<JSONArray> group_list,
			int offset, int row_cnt) {
		// Cache the LayoutInflate to avoid asking for a new one each time.
		mInflater = LayoutInflater.from(context);

		// offset is copied by value, so the activity builds a new adapter after each page loads to
		// change the row count.
		this.offset = offset;
		this.row_cnt = row_cnt;
		this.group_list = group_list;
	}

	/**
	 * The number of items loaded so far.
	 * 
	 * @see android.widget.ListAdapter#getCount()
	 */
	public int getCount() {
		return offset;
	}

	/**
	 * @see android.widget.ListAdapter#getItem(int)
	 */
	public Object getItem(int position) 
	{
		return null;
	}

	/**
	 * Use the array index as a unique id.
	 * 
	 * @see android.widget.ListAdapter#getItemId(int)
	 */
	public long getItemId(int position) 
	{
		return position;
	}

	/**
	 * Make a view to hold each row.
	 * 
	 * @see android.widget.ListAdapter#getView(int, android.view.View,
	 *      android.view.ViewGroup)
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		// A ViewHolder keeps references to children views to avoid unneccessary
		// calls
		// to findViewById() on each row.
		ViewHolder holder;
		// When convertView is not null, we can reuse it directly, there is no
		// need
		// to reinflate it. We only inflate a new View when the convertView
		// supplied
		// by ListView is null.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.join_group_row, null);
			// Creates a ViewHolder and store references to the two children
			// views
			// we want to bind data to.
			holder = new ViewHolder();
			holder.g_name = (TextView) convertView.findViewById(R.id.txt_name);
			holder.g_user = (TextView) convertView.findViewById(R.id.txt_user);
			// Bind the data efficiently with the holder.
			convertView.setTag(holder);
		} else {
			// Get the ViewHolder back to get fast access to the TextViews.
			holder = (ViewHolder) convertView.getTag();
		}

		// Items are stored in pages of row_cnt entries
		int page_num = position / row_cnt;
		// Example: with row_cnt 30, position 31 is page 1, index 1.
		int index = position % row_cnt;
		
		JSONObject item;
			
		try {
			item = group_list.get(page_num)
					.getJSONObject(index);
		} catch (JSONException e) {
			convertView = null;

			return convertView;
		}

		try {
			// Both names are trimmed. A missing field shows as empty text and does not drop the
			// row.
			holder.g_name.setText(item.getString("name").trim());
		} catch (JSONException e) {
			holder.g_name.setText("");
		}
			
		try {
			holder.g_user.setText(item.getString("owner_name").trim());
		} catch (JSONException e) {
			holder.g_user.setText("");
		}
		
		return convertView;
	}

	class ViewHolder {
		TextView g_name;
		TextView g_user;
	}
}
