/*
 * Builds the rows of the friend-request list from the activity's pages of JSON rows. Its row count
 * is the offset given to the constructor, so the activity creates a new adapter each time a page
 * arrives. Each position is split into a page and an index by row_cnt. Each row shows a name, tags
 * and a picture fetched through the shared Utility.model loader, with which this adapter registers
 * itself. The row's two buttons call back into the RequestedFriend that must be passed as the
 * context.
 */
package com.calvidex.ima.user;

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

public class RequestedFriendAdapter extends BaseAdapter {
	private Context context;
	
	private LayoutInflater mInflater;
	
	/**
	 * The same list object the activity appends pages to, held by reference.
	 */
	ArrayList<JSONArray> member_list;
	private int offset;
	private int row_cnt;
	private String url;
	
	public RequestedFriendAdapter(Context c, ArrayList<JSONArray> member_list_list , int _offset, int _row_cnt) {
		mInflater = LayoutInflater.from(c);
		this.offset = _offset;		
		this.row_cnt = _row_cnt;
		this.member_list = member_list_list;
		this.context = c;
		
		// The loader is created on first use and shared; each new adapter registers itself as its
		// listener.
		if (Utility.model == null) {
			Utility.model = new FriendsGetProfilePics();
		}
		Utility.model.setListener(this);		
	}
	

	@Override
	public int getCount() {
		// Rows loaded when this adapter was built; pages appended later show only once the
		// activity sets a new adapter.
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

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		ViewHolder holder;
        // ViewHolder keeps the child views so that a recycled row skips the findViewById lookups.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.requested_friend_row, null);
            holder = new ViewHolder();            
        	
            holder.g_img = (ImageView) convertView.findViewById(R.id.img);
            holder.g_name = (TextView) convertView.findViewById(R.id.txt_name);
            holder.g_tags = (TextView) convertView.findViewById(R.id.txt_tag_all);            
            holder.g_delete = (Button) convertView.findViewById(R.id.btn_delete);
            holder.g_ok = (Button) convertView.findViewById(R.id.btn_ok);
                        
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            
        }

		// With row_cnt 30, position 31 gives page 1, index 1.
		int page_num = position / row_cnt;
		int index = position % row_cnt;
		
		JSONObject item;		
		try {
			item = member_list.get(page_num).getJSONObject(index);
		} catch (JSONException e1) {
			convertView = null;
			return convertView;
		}

        try {
			holder.g_name.setText(item.getString("name").trim());
		} catch (JSONException e) {
			holder.g_name.setText("");		
		}
        
        try {
        	holder.g_tags.setText(item.getString("tag_all").trim());
		} catch (JSONException e) {
			holder.g_tags.setText("");
		}
        
        try {
        	// A missing, null or empty img_url clears the picture, so a recycled view doesn't keep
        	// the image of the row it showed before.
        	if (item.isNull("img_url") || item.getString("img_url").equals("")) {
        		holder.g_img.setImageBitmap(null);
        	} else {				
        		// values starting with "h" are full URLs, anything else is an image id on the server
        		if (item.getString("img_url").substring(0, 1).equalsIgnoreCase("h")) {
        			holder.g_img.setImageBitmap(Utility.model.getImage(item.getString("id"),item.getString("img_url")));
        			holder.g_img.setScaleType(ImageView.ScaleType.FIT_XY);
				} else {
					// Otherwise img_url is treated as an image id, and the row's "id" is sent as
					// user_id; that "id" is also the key passed to getImage.
					url = "http://app.example/api/user/get_user_image.php" + "?type=U&size=T&user_id="
					+ item.getString("id") + "&img_id="
					+ item.getString("img_url");
					
					holder.g_img.setImageBitmap(Utility.model.getImage(item.getString("id"),url));
					holder.g_img.setScaleType(ImageView.ScaleType.FIT_XY);
				}
        	}
		} catch (JSONException e) {
			holder.g_img.setImageBitmap(null);
		}
        
        // The position is stored in the tag and read back on click, so a recycled button reports
        // the row it currently shows.
        holder.g_delete.setTag(position);
        holder.g_delete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Integer position = (Integer) v.getTag();
				((RequestedFriend)context).deleteFriend(position);
				
			}
		});        

        holder.g_ok.setTag(position);
        holder.g_ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Integer position = (Integer) v.getTag();
				((RequestedFriend)context).okFriend(position);
				
			}
		});
            
        return convertView;
	}
	
	class ViewHolder {
		ImageView g_img;
		TextView g_name;
		TextView g_tags;
		Button g_ok;
		Button g_delete;		
	}
	
	
}
