/*
 * Turns member_list, a list of JSONArray pages of row_cnt entries each, into list rows by
 * splitting each position into page and index. The row count is the offset given at construction,
 * so the activity builds a new adapter after each page loads. Each row shows a name, plus, for
 * type 1, a Facebook picture, or, for type 0, tags and a picture from img_url. Images come from
 * Utility.model, which is created once and shared.
 */
package com.calvidex.ima.curation;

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

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendAdapter extends BaseAdapter {
	private LayoutInflater mInflater; 
	private String url;
	private int offset,row_cnt,type;
	ArrayList<JSONArray> member_list;
	/**
	 * member_list is kept by reference, and offset is the total number of rows stored in it.
	 */
	public FriendAdapter(Context c, ArrayList<JSONArray> member_list,int offset,int row_cnt, int type) {
		mInflater = LayoutInflater.from(c);
		this.offset = offset;
		this.row_cnt=row_cnt;
		this.member_list = member_list;
		this.type = type;
		// The image loader is created on first use and reused afterwards; each new adapter
		// registers itself with it.
		if(Utility.model==null) {
			Utility.model = new FriendsGetProfilePics();
		}
		Utility.model.setListener(this);
	}
	
	@Override
	public int getCount() {
		// Example: after pages of 30, 30 and 12, offset is 72, so positions 0 to 71 are shown.
		return offset;
	}

	@Override
	public Object getItem(int position) {
		// Always null; rows are read from member_list directly.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		
		// Inflates a row and caches its views in a ViewHolder only when no recycled view is
		// offered.
		if (convertView == null) { //새로운 view가 만들어지는 getView
			convertView = mInflater.inflate(R.layout.user_list_row, null);
			holder = new ViewHolder();
			holder.g_img = (ImageView)convertView.findViewById(R.id.img);
			holder.g_name = (TextView)convertView.findViewById(R.id.txt_name);
			holder.g_tags = (TextView)convertView.findViewById(R.id.txt_tag_all);
			holder.g_schedule = (Button)convertView.findViewById(R.id.btn_schedule);
			holder.g_curation = (Button)convertView.findViewById(R.id.btn_curation);
			convertView.setTag(holder);  //convi뷰 형태에 설정 
		} else { // 스크롤할 때 리사이클
			holder = (ViewHolder)convertView.getTag();  
		}
		
		// 기본 스케줄, 큐레이션 버튼 감추기
		holder.g_schedule.setVisibility(View.GONE);
		holder.g_curation.setVisibility(View.GONE);
		
		JSONObject answer;
		   
		// Same split as the activity: position 31 with row_cnt 30 gives page 1, index 1.
		int l_cnt = position/row_cnt;
		int inner_cnt = position%row_cnt;
		try {
			answer = member_list.get(l_cnt).getJSONObject(inner_cnt); // jsonarray중 position 값의 object를 가져오겠다.	
		} catch (JSONException e) {
				// A bad index returns null instead of a view.
				return null;
		}
		
		
			try {
				holder.g_name.setText(answer.getString("name").trim());				
			} catch (JSONException e1) {
				holder.g_name.setText("");
			}
			
			if(type==1){ // 페이스북 친구
				try {
					holder.g_tags.setText("");
					// The cache key is "F" plus the Facebook id, whereas type 0 uses the bare id.
					holder.g_img.setImageBitmap(Utility.model.getImage("F"+answer.getString("id"), 
							answer.getJSONObject("picture").getJSONObject("data").getString("url")));
					holder.g_img.setScaleType(ImageView.ScaleType.FIT_XY);
				} catch (JSONException e) {
					holder.g_img.setImageBitmap(null);
					
				}
			}else if(type==0){ // 연동된 나의 친구
				try {
					holder.g_tags.setText(answer.getString("tag").trim());
				} catch (JSONException e) {
					holder.g_tags.setText("");
				}
				
				try {
					// A non-empty img_url starting with "h" is used as a full URL; any other value
					// is treated as an image id and placed into the server's image query.
					if(!answer.isNull("img_url") && !answer.getString("img_url").equals("")) {
						if(answer.getString("img_url").substring(0, 1).equalsIgnoreCase("h")) {
							holder.g_img.setImageBitmap(Utility.model.getImage(answer.getString("id"), 
									answer.getString("img_url")));
							holder.g_img.setScaleType(ImageView.ScaleType.FIT_XY);
						}else {
							url = "http://service.example/api/user/get_user_image.php"+"?type=U&size=T&"+"user_id="+answer.getString("id")+"&img_id="+answer.getString("img_url");
							holder.g_img.setImageBitmap(Utility.model.getImage(answer.getString("id"),url));
							holder.g_img.setScaleType(ImageView.ScaleType.FIT_XY);
						}
					}else {
						holder.g_img.setImageBitmap(null);
					}
				} catch (JSONException e) {
					holder.g_img.setImageBitmap(null);
				}
			}
		return convertView;	
	}
	
	/**
	 * Holds a row's views so recycled rows skip findViewById.
	 */
	static class ViewHolder{
		ImageView g_img;
		TextView g_name;
		TextView g_tags;
		Button g_schedule;
		Button g_curation;
	}

}
