/*
 * Renders rows of a paged list of group records, where the caller keeps the pages as JSONArrays in
 * group_list and passes the total row count as offset. getView maps a flat position to a page and
 * an index, and fills in the name. It shows the Facebook icon only for type 1 and wires click
 * handlers that open the group on Facebook or call back into the hosting activity. The context
 * must be a PublicGroup, because the curation and inform handlers cast it to that type.
 */
package com.calvidex.ima.group;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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

public class PublicGroupAdapter extends BaseAdapter {
	
	private LayoutInflater mInflater;
	/**
	 * Total rows across all loaded pages. getCount returns it unchanged, so a new adapter is
	 * needed when more pages arrive.
	 */
	private int offset;
	private int row_cnt;
	/**
	 * Holds one JSONArray per fetched page. Every page before the last must hold exactly row_cnt
	 * rows, or the position arithmetic in getView lands on the wrong item.
	 */
	ArrayList<JSONArray> group_list;
	private Context context;
	
	public PublicGroupAdapter(Context context, ArrayList<JSONArray> group_list, int offset, int row_cnt) {
		mInflater = LayoutInflater.from(context);
		this.offset = offset;
		this.row_cnt = row_cnt;
		this.group_list = group_list;
		this.context = context;
	}

    /**
     * Caches a row's child views in the row's tag, so recycled rows skip the findViewById lookups.
     */
    class ViewHolder {
    	TextView g_name;
    	ImageView g_facebook;
    	ImageView g_curation;
    	ImageView g_inform;
    }	
	
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.public_group_row, null);
            holder = new ViewHolder();
            holder.g_name = (TextView) convertView.findViewById(R.id.txt_name);
            holder.g_facebook = (ImageView) convertView.findViewById(R.id.btn_facebook);
            holder.g_curation = (ImageView) convertView.findViewById(R.id.btn_curation);
            holder.g_inform = (ImageView) convertView.findViewById(R.id.btn_inform);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        
        // Position 37 with row_cnt 30 gives page 1, index 7.
        int page_num = position / row_cnt;
        int index = position % row_cnt;
        JSONObject item;

        try {
        	item = group_list.get(page_num).getJSONObject(index);
        } catch (JSONException e) {
        	convertView = null;
        	return convertView;
        }
        
        try {
            holder.g_name.setText(item.getString("name").trim());
        } catch (JSONException e) {
        	holder.g_name.setText("");
        }
        try {
            if (item.getInt("type") == 1) {
            	holder.g_facebook.setVisibility(View.VISIBLE);
            	holder.g_facebook.setTag(item.getString("fb_group_key"));
            	holder.g_facebook.setOnClickListener(new View.OnClickListener() {
        			@Override
        			public void onClick(View v) {
        				String fb_id = (String)v.getTag();
        				try {
        					// getPackageInfo throws when the Facebook app is not installed, so the
        					// catch opens the group's web page instead of the app link.
        					context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
        					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://group/" + fb_id));
        					context.startActivity(intent);
        				} catch (Exception e) {
        					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/groups/" + fb_id));
        					context.startActivity(i);
        				}
        			}
        		});
            } else {
            	holder.g_facebook.setVisibility(View.INVISIBLE);
            }
        } catch (JSONException e) {
        	holder.g_facebook.setVisibility(View.INVISIBLE);
        }
        
    	// The tag carries the row position into the click handler, which passes it to
    	// PublicGroup.goGroupCuration.
    	holder.g_curation.setTag(position);
    	holder.g_curation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Integer position = (Integer)v.getTag();
				((PublicGroup)context).goGroupCuration(position);
			}
		});
    	
        // The tag packs the admin flag and the group id as "flag,id", and the click splits it back
        // into two arguments. If is_admin or id is missing, the listener is removed so a recycled
        // row does not keep the previous group's handler.
        try {
    		if (item.getInt("is_admin") == 1)
        		holder.g_inform.setTag("1," + item.getString("id"));
           	else
        		holder.g_inform.setTag("0," + item.getString("id"));
    		holder.g_inform.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				String[] data_arr = ((String)v.getTag()).split(",");  
    				((PublicGroup)context).goGroupInform(data_arr[0], data_arr[1]);
    			}
    		});
        } catch (JSONException e) {
        	holder.g_inform.setOnClickListener(null);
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
