package com.calvidex.ima.memo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvidex.ima.FriendsGetProfilePics;
import com.calvidex.ima.R;
import com.calvidex.ima.Utility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter over memo rows held as pages of JSON arrays, each page holding up to row_cnt entries. A
 * list position maps to a page and an index within it. It reuses one Date and one SimpleDateFormat
 * for every row, so getView must stay on the UI thread.
 */
public class ScheduleListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	ArrayList<JSONArray> memo_list;
	private Context context;
	private int offset;
	private int row_cnt;
	Date date;
	SimpleDateFormat sdf;
	private String url;

	public ScheduleListAdapter(Context context, ArrayList<JSONArray> memo_list, int offset,
			int row_cnt) {
		// Cache the LayoutInflate to avoid asking for a new one each time.
		mInflater = LayoutInflater.from(context);
		this.context = context;
		this.offset = offset;
		this.row_cnt = row_cnt;
		this.memo_list = memo_list;
		date = new Date();
		// Dates are formatted with the device's configured locale.
		sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", context.getResources().getConfiguration().locale);
		// The image loader is created only on first use, so every adapter shares the same
		// Utility.model instance.
		if (Utility.model == null)
			Utility.model = new FriendsGetProfilePics();
		Utility.model.setListener(this);
	}

	/**
	 * The number of items loaded so far.
	 * 
	 * @see android.widget.ListAdapter#getCount()
	 */
	public int getCount() {
		// Returns offset, the total rows loaded across all pages. It is copied by value at
		// construction, so a new adapter is needed whenever more rows arrive.
		return offset;
	}

	/**
	 * @see android.widget.ListAdapter#getItem(int)
	 */
	public Object getItem(int position) {
		return null;
	}

	/**
	 * Use the array index as a unique id.
	 * 
	 * @see android.widget.ListAdapter#getItemId(int)
	 */
	public long getItemId(int position) {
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
			convertView = mInflater.inflate(R.layout.schedule_list_row, null);
			// Creates a ViewHolder and store references to the children
			// views
			// we want to bind data to.
			holder = new ViewHolder();
			holder.g_img = (ImageView) convertView.findViewById(R.id.img);
			holder.g_date = (TextView) convertView.findViewById(R.id.txt_date);
			holder.g_title = (TextView) convertView.findViewById(R.id.txt_title);
			holder.g_name = (TextView) convertView.findViewById(R.id.txt_name);
			holder.g_content = (TextView) convertView.findViewById(R.id.txt_content);
			holder.g_delete = (Button) convertView.findViewById(R.id.btn_delete);
			holder.g_update = (Button) convertView.findViewById(R.id.btn_update);
			// Bind the data efficiently with the holder.
			convertView.setTag(holder);
		} else {
			// Get the ViewHolder back to get fast access to the TextViews.
			holder = (ViewHolder) convertView.getTag();
		}

		// Items are stored in pages of row_cnt entries
		int page_num = position / row_cnt;
		// Example: with row_cnt 30, position 65 is page 2, index 5.
		int index = position % row_cnt;

		JSONObject item;

		try {
			// A missing page throws IndexOutOfBoundsException, which this catch does not handle.
			item = memo_list.get(page_num).getJSONObject(index);
		} catch (JSONException e) {
			convertView = null;

			return convertView;
		}

		try {
			if (item.isNull("img_url") || item.getString("img_url").equals("")) {
				holder.g_img.setImageBitmap(null);
			} else {
				// An img_url starting with "h" or "H" is used as a full URL. Any other value is
				// taken as an image id, and a server URL is built from it and friend_id.
				if (item.getString("img_url").substring(0, 1).equalsIgnoreCase("h")) {
					holder.g_img.setImageBitmap(Utility.model.getImage(item.getString("friend_id"),
							item.getString("img_url")));
					holder.g_img.setScaleType(ImageView.ScaleType.FIT_XY);
				} else {
					url = "http://app.example/api/user/get_user_image.php?type=U&size=T&user_id="
							+ item.getString("friend_id") + "&img_id=" + item.getString("img_url");
					holder.g_img.setImageBitmap(Utility.model.getImage(item.getString("friend_id"), url));
					holder.g_img.setScaleType(ImageView.ScaleType.FIT_XY);
				}
			}

		} catch (JSONException e) {
			holder.g_img.setImageBitmap(null);
		}

		try {
			date.setTime(item.getLong("todo_date"));
			holder.g_date.setText(sdf.format(date));
		} catch (JSONException e) {
			holder.g_date.setText("");
		}

		try {
			holder.g_name.setText(item.getString("friend_name"));
		} catch (JSONException e) {
			holder.g_name.setText("");
		}

		try {
			holder.g_title.setText(item.getString("title"));
		} catch (JSONException e) {
			holder.g_title.setText("");
		}

		try {
			holder.g_content.setText(item.getString("content"));
		} catch (JSONException e) {
			holder.g_content.setText("");
		}

		// The position is stored in the tag because the view is recycled. The listener reads the
		// tag at click time, so it always acts on the row currently shown. The context must be a
		// ScheduleList, or the cast fails on click.
		holder.g_delete.setTag(position);
		holder.g_delete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Integer position = (Integer) v.getTag();
				((ScheduleList) context).deleteMemo(position);
			}
		});

		holder.g_update.setTag(position);
		holder.g_update.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Integer position = (Integer) v.getTag();
				((ScheduleList) context).updateMemo(position);
			}
		});

		return convertView;
	}

	class ViewHolder {
		ImageView g_img;
		TextView g_date;
		TextView g_title;
		TextView g_name;
		TextView g_content;
		Button g_delete;
		Button g_update;
	}
}
