/*
 * Adapts the paged friend list held by FacebookFriend to user_list_row views. A position is split
 * into a page and an index within it, which holds because every page but the last has exactly
 * row_cnt entries. The row count is the offset fixed when the adapter is made. Each row shows a
 * name and a picture from the shared Utility.model. Its curation and schedule buttons open
 * SelectMyCuration or Schedule with that friend's details.
 */
package com.calvidex.ima.group;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import com.calvidex.ima.curation.SelectMyCuration;
import com.calvidex.ima.memo.Schedule;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookFriendAdapter extends BaseAdapter { 
	
	private LayoutInflater mInflater;
	private Context context;
	private int offset;
	private int row_cnt;
	ArrayList<JSONArray> member_list;


	public FacebookFriendAdapter(Context context, ArrayList<JSONArray> member_list, int offset, int row_cnt) {
			mInflater = LayoutInflater.from(context);
			this.offset = offset;
			this.row_cnt = row_cnt;
			this.member_list = member_list;
			this.context = context;
			// The image model is shared through Utility and created on first use; each new adapter
			// registers itself as its listener.
			if(Utility.model == null) {
				Utility.model = new FriendsGetProfilePics();
			}
            Utility.model.setListener(this);
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.user_list_row, null);
			holder = new ViewHolder();
			holder.g_img = (ImageView)convertView.findViewById(R.id.img);
			holder.g_name = (TextView)convertView.findViewById(R.id.txt_name);
			holder.g_tags = (TextView)convertView.findViewById(R.id.txt_tag_all);
			holder.g_schedule = (Button)convertView.findViewById(R.id.btn_schedule);
			holder.g_curation = (Button)convertView.findViewById(R.id.btn_curation);
			convertView.setTag(holder);
			
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		
		// With row_cnt 30, position 47 maps to page 1, index 17.
		int page_num = position/row_cnt;
		int page_index = position%row_cnt;
		
		JSONObject item;
		try {
			item = member_list.get(page_num).getJSONObject(page_index);
		} catch (JSONException e) {
			// An entry that cannot be read yields a null view.
			return convertView = null;
		}
		
		holder.g_tags.setVisibility(View.GONE);
		
		try {
			holder.g_name.setText(item.getString("name").trim());
		} catch (JSONException e) {
			holder.g_name.setText("");
		}

		try {
			// The image is fetched by a key of "F" plus the friend id, together with the picture
			// URL.
			holder.g_img.setImageBitmap(Utility.model.getImage("F"+item.getString("id"),item.getJSONObject("picture").getJSONObject("data").getString("url")));
			holder.g_img.setScaleType(ImageView.ScaleType.FIT_XY);
		} catch (JSONException e) {
			holder.g_img.setImageBitmap(null);
		}
		
		// The button keeps only the position; the click looks the friend up again in member_list.
		holder.g_curation.setTag(position);
		holder.g_curation.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Integer position = (Integer) v.getTag();
				
				int page_num = position/row_cnt;
				int page_index = position%row_cnt;
				
				try {
					JSONObject item  = member_list.get(page_num).getJSONObject(page_index);
					String friend_name = item.getString("name").trim();
					String friend_img_url = item.getJSONObject("picture").getJSONObject("data").getString("url");
					String relation_key = item.getString("id").trim();
					
					Bundle bundle = new Bundle();
					// Curation requests mark the friend type as "1", while the schedule button
					// sends "F".
					bundle.putString("friend_type", "1");
					bundle.putString("friend_name", friend_name);
					bundle.putString("friend_img_url", friend_img_url);
					bundle.putString("relation_key", relation_key);
					 
					Intent intent = new Intent(context, SelectMyCuration.class);
					intent.putExtras(bundle);
					context.startActivity(intent);
				} catch (JSONException e) {}
			}
		});

		try {
			// The tag packs the id, type F, picture URL and name with commas; an entry missing its
			// id, picture or name gets no listener, so the button does nothing.
			holder.g_schedule.setTag(item.getString("id") + "," + "F,"+  item.getJSONObject("picture").getJSONObject("data").getString("url") +  "," + item.getString("name") );

			holder.g_schedule.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					String[] data_arr = ((String)v.getTag()).split(",");

					String friend_id = data_arr[0];
					String friend_type = data_arr[1];
					String friend_img_url = data_arr[2];
					String friend_name = "";

					// Everything after the third comma is the name, rejoined with spaces, so "Lee,
					// Ann" comes back as "Lee  Ann" with two spaces.
					for(int i = 3 ; i < data_arr.length ;  i++) {
						friend_name += data_arr[i] + " ";
					}
					friend_name = friend_name.trim();

					Bundle bundle = new Bundle();
					bundle.putString("friend_id", friend_id);
					bundle.putString("friend_type", friend_type);
					bundle.putString("friend_img_url", friend_img_url);
					bundle.putString("friend_name", friend_name);
					 

					Intent intent = new Intent(context, Schedule.class);
					intent.putExtras(bundle);
					context.startActivity(intent);
				}
			});

		} catch (JSONException e) {

			holder.g_schedule.setOnClickListener(null);
		}


		return convertView;
	}

	@Override
	public int getCount() {
		// Counts only the friends loaded when this adapter was built; later pages come with a new
		// adapter.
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
	class ViewHolder {
		ImageView g_img;
		TextView g_name;
		Button g_schedule;
		Button g_curation;
		TextView g_tags;
	}

	
}
