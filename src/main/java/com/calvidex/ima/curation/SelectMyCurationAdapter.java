/*
 * Presents the page arrays loaded by SelectMyCuration as one flat list, each row showing a
 * curation name and its member count in parentheses. The row count is fixed when the adapter is
 * built, so the activity builds a new one after each page.
 */
package com.calvidex.ima.curation;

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

public class SelectMyCurationAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	
	private int offset, row_cnt;
	ArrayList<JSONArray> curation_list;
	
    public SelectMyCurationAdapter(Context context, ArrayList<JSONArray> curation_list, int offset, int row_cnt) {
    	mInflater = LayoutInflater.from(context);
    	
    	this.offset = offset;
    	this.row_cnt = row_cnt;
    	this.curation_list = curation_list;
    }
    
    /**
     * Returns the row count passed at construction, not a size read from curation_list, so rows
     * added later appear only in a new adapter.
     */
    public int getCount() {
        return offset;
    }
    
    public Object getItem(int position) {
        return null;
    }
    
    public long getItemId(int position) {
        return position;
    }
    
    /**
     * A recycled row view keeps its ViewHolder in the tag, so findViewById runs only when a view
     * is first inflated.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.select_my_curation_row, null);
            
            holder = new ViewHolder();
            
            holder.g_title = (TextView)convertView.findViewById(R.id.txt_name);
            holder.g_cnt = (TextView)convertView.findViewById(R.id.txt_cnt);
            
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        
        int page_num, item_num;
        
        // Every page but the last holds row_cnt rows, so position 45 with row_cnt 30 reads page 1,
        // index 15.
        page_num = position / row_cnt;
        item_num = position % row_cnt;
        
        JSONObject item;
        
        try {
        	item = curation_list.get(page_num).getJSONObject(item_num);
		} catch (JSONException e1) {
			return null;
		}
		
		// A missing name shows empty text and a missing member_cnt shows "(0)".
		try {
			holder.g_title.setText(item.getString("name"));
		} catch (JSONException e) {
			holder.g_title.setText("");
		}
		
		try {
			holder.g_cnt.setText("("+item.getString("member_cnt")+")");
		} catch (JSONException e) {
			holder.g_cnt.setText("(0)");
		}
		
        return convertView;
    }
    
    class ViewHolder {
        TextView g_title, g_cnt;
    }
}
