/*
 * Binds rows of a paged curation feed to views: the caller passes one JSON array per fetched page
 * and a row total, and getView turns each flat list position into a page number and an index
 * inside that page. Each row shows a user name, a group name that is hidden when absent, the
 * curation name, and an image obtained from the shared Utility.model loader. The constructor
 * creates that loader if there is none and registers this adapter on it.
 */
package com.calvidex.ima.curation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvidex.ima.FriendsGetProfilePics;
import com.calvidex.ima.R;
import com.calvidex.ima.Utility;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CurationFeedAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	/**
	 * One JSONArray per page. Every page before the last must hold exactly row_cnt items, or the
	 * division in getView lands on the wrong object.
	 */
	ArrayList<JSONArray> curation_list;
	/**
	 * Returned by getCount, so it is the number of rows the list asks for. It must not exceed the
	 * items actually held across curation_list.
	 */
	private int offset;
	private String url;
	private int row_cnt;

	class ViewHolder {
		TextView g_curation;
		TextView g_name;
		TextView g_group;
		ImageView g_img;
	}

	public CurationFeedAdapter(Context context, ArrayList<JSONArray> curation_list, int offset, int row_cnt) {
		mInflater = LayoutInflater.from(context);
		this.offset = offset;
		this.row_cnt = row_cnt;

		this.curation_list = curation_list;
		if (Utility.model == null) {
			Utility.model = new FriendsGetProfilePics();
		}
		// The loader is shared through Utility, so registering here replaces any adapter
		// registered before.
		Utility.model.setListener(this);

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.curation_feed_row, null);

			holder = new ViewHolder();

			holder.g_img = (ImageView) convertView.findViewById(R.id.img);
			holder.g_name = (TextView) convertView.findViewById(R.id.txt_name);
			holder.g_group = (TextView) convertView.findViewById(R.id.txt_group);
			holder.g_curation = (TextView) convertView.findViewById(R.id.txt_curation);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		JSONObject new_obj;

		// items are stored page by page, row_cnt items per page
		int page_num = position/row_cnt;
		// With row_cnt 10, position 23 gives page 2 and index 3.
		int my_position = position % row_cnt;
		
		
		try {
			new_obj = curation_list.get(page_num).getJSONObject(my_position);
		} catch (JSONException e2) {
			return null;
		}

		try {
			holder.g_name.setText(new_obj.getString("user_name").trim());
		} catch (JSONException e1) {
			holder.g_name.setText("");
		}
		try {
			// Group visibility is set on both paths, because a recycled row may have had its group
			// hidden.
			holder.g_group.setText(new_obj.getString("group_name").trim());
			holder.g_group.setVisibility(View.VISIBLE);
		} catch (JSONException e1) {
			holder.g_group.setVisibility(View.GONE);
		}
		try {
			holder.g_curation.setText(new_obj.getString("name").trim());
		} catch (JSONException e1) {
			holder.g_curation.setText("");
		}

		try {
			// A null or empty img_url clears the image, so a reused row does not keep the previous
			// user's picture.
			if (new_obj.isNull("img_url") || new_obj.getString("img_url").equals("")) {
				holder.g_img.setImageBitmap(null);
				
			} else {
				// A value starting with h or H is used as a full URL. Any other value is treated
				// as an image id and sent to the user-image endpoint together with the row's id.
				if(new_obj.getString("img_url").substring(0,1).equalsIgnoreCase("h")){
					holder.g_img.setImageBitmap(Utility.model.getImage(new_obj.getString("id"),new_obj.getString("img_url")));

				}else {
					url = "http://app.example/api/user" + "/get_user_image.php?type="
					+ "U" + "&size=" + "T" + "&user_id=" + new_obj.getString("id") + "&img_id=" + new_obj.getString("img_url");
					holder.g_img.setImageBitmap(Utility.model.getImage(new_obj.getString("id"),url));
				}
			}
		} catch (JSONException e) {
			// This runs when id or img_url cannot be read as a string.
			holder.g_img.setImageBitmap(null);
			
		}


		return convertView;

	}


	@Override
	public int getCount() {
		return offset;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

}
