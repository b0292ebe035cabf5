/*
 * A list adapter for user search results, built the same way as the ranking adapter. Its row count
 * is fixed at the offset it was given, and each position maps to a page and an index inside it. It
 * fills the name, the tag and a picture from the shared image loader. It also wires two buttons:
 * schedule opens Schedule with the user's id, type "M" and name, and curation opens
 * SelectMyCuration with the id and type "0".
 */
package com.calvidex.ima.search;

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

public class SearchUserAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	/**
	 * Overwritten with each row's built image URL; it only ever holds the last one.
	 */
	private String url;
	// 表示に必要な情報をまとめて入れる入れ物
	class ViewHolder {
	    ImageView g_img;
	    TextView g_name;
	    TextView g_tags;
    	Button g_curation;
    	Button g_schedule;
    	
	}
	// 検索結果のリスト
	ArrayList<JSONArray> member_list;

	private Context context;
	/**
	 * Row count reported by getCount, taken at construction.
	 */
	private int offset;
	private int row_cnt;
	// ページのロード時のコンストラクタ
	public SearchUserAdapter(Context context, ArrayList<JSONArray> member_list, int offset, int row_cnt) {
		mInflater = LayoutInflater.from(context);
		this.offset = offset;
		this.row_cnt = row_cnt;
		this.member_list = member_list;
			
		this.context = context;
		
		if (Utility.model == null) {
			Utility.model = new FriendsGetProfilePics();
		}
		// The static loader is created by whichever adapter comes first, and each new adapter
		// registers itself with it.
		Utility.model.setListener(this);
	}
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
	    if (convertView == null) {
			convertView = mInflater.inflate(R.layout.user_list_row, null);
			holder = new ViewHolder();
			holder.g_img = (ImageView) convertView.findViewById(R.id.img);
			holder.g_name = (TextView) convertView.findViewById(R.id.txt_name);
			holder.g_tags = (TextView) convertView.findViewById(R.id.txt_tag_all);
	    	holder.g_curation = (Button) convertView.findViewById(R.id.btn_curation);
	    	holder.g_schedule = (Button) convertView.findViewById(R.id.btn_schedule);

		    convertView.setTag(holder);
	    } else {
	    	holder = (ViewHolder) convertView.getTag();
	    }

	    JSONObject l_data;
	    // Example: with row_cnt 30, position 59 is page 1, index 29, and position 60 is page 2,
	    // index 0.
	    int page_num = position / row_cnt;
	    int index = position % row_cnt;
	    try {
		    l_data = member_list.get(page_num).getJSONObject(index);
	    } catch (JSONException e) {
	    	convertView = null;
	    	return convertView; 
	    }

	    try {holder.g_name.setText(l_data.getString("name").trim());} catch (JSONException e) {holder.g_name.setText("");}
		try {holder.g_tags.setText(l_data.getString("tag").trim());} catch (JSONException e) {holder.g_tags.setText("");}
		
		try {
			// Clearing the image here keeps a recycled row from showing another user's picture.
			if(l_data.isNull("img_url") || l_data.getString("img_url").equals("")){
				holder.g_img.setImageBitmap(null);
			}else{
				// An img_url starting with h or H is used as is; otherwise it is an image id
				// placed in a server URL with the user id.
				if(l_data.getString("img_url").substring(0, 1).equalsIgnoreCase("h")){
					holder.g_img.setImageBitmap(Utility.model.getImage(l_data.getString("id"), l_data.getString("img_url")));
					holder.g_img.setScaleType(ImageView.ScaleType.FIT_XY);
				}else{
					url = "http://www.sample-app.example/api/user/get_user_image.php?type=U&size=T&user_id="+l_data.getString("id")+"&img_id="+l_data.getString("img_url");
					holder.g_img.setImageBitmap(Utility.model.getImage(l_data.getString("id"), url));
					holder.g_img.setScaleType(ImageView.ScaleType.FIT_XY);
				}
			}	
	    } catch (JSONException e) {
			holder.g_img.setImageBitmap(null);
	    }
	    
	    /////////////////////////////////////////////////////////////////////////
	    // スケジュールボタン
	    ////////////////////////////////////////////////////////////////////////
		try{
	    	// The name goes last in the tag because it may contain commas; the handler joins
	    	// everything after the second field.
	    	holder.g_schedule.setTag(l_data.getString("id")+",M,"+l_data.getString("name"));
	        holder.g_schedule.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
		        	// ボタンがクリックされたときに呼び出されます
					final String[] data_arr = ((String) v.getTag()).split(",");
					final String friend_id = data_arr[0];
					final String friend_type = data_arr[1];
					
					String friend_name = "";
					// Joins the pieces back with spaces, so any comma in a name becomes a space.
					// Example: "7,M,Smith, Jo" splits into "7", "M", "Smith", " Jo" and becomes
					// "Smith  Jo". An empty name leaves only two pieces and gives "".
					for(int i=2; i < data_arr.length; i++){
						friend_name = friend_name + data_arr[i] + " ";
					}
        			// Removes the space added after the last piece.
        			friend_name = friend_name.trim();
					Bundle bundle = new Bundle();
					bundle.putString("friend_id", friend_id);
					bundle.putString("friend_type", friend_type);
					bundle.putString("friend_name", friend_name);
					Intent intent = new Intent(context, Schedule.class);
        			intent.putExtras(bundle);
        			context.startActivity(intent);
	        	}
	        });
		}catch (JSONException e) {
			// If the id or name can't be read, the listener is cleared so a recycled button cannot
			// open the wrong user.
			holder.g_schedule.setOnClickListener(null);
		}
		
		try{
	    	// Curation always sends friend type "0", while schedule sends "M".
	    	holder.g_curation.setTag(l_data.getString("id")+","+"0");
	        holder.g_curation.setOnClickListener(new View.OnClickListener() {
	        	public void onClick(View v) {
		        	// ボタンがクリックされたときに呼び出されます
	        		final String[] data_arr = ((String) v.getTag()).split(",");
	        		final String friend_id = data_arr[0];
	        		final String friend_type = data_arr[1];
        			Bundle bundle = new Bundle();
        			bundle.putString("friend_id", friend_id);
        			bundle.putString("friend_type", friend_type);
        			
        			Intent intent = new Intent(context, SelectMyCuration.class);
        			intent.putExtras(bundle);
        			context.startActivity(intent);
	        	}
	        });
		}catch (JSONException e) {
			holder.g_curation.setOnClickListener(null);
		}	

        return convertView;
	}

	@Override
	public int getCount() {
		// Grows only when the caller builds a new adapter with a larger offset.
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
}
