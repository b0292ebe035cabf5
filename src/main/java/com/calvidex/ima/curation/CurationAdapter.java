/*
 * Adapter for a list of curations held as pages. curation_list stores one JSONArray per loaded
 * page of row_cnt rows, and a flat list position is split into a page and an index within it. Each
 * row shows the name, the member count in parentheses, and a delete button. The button sends the
 * row's id to the hosting MyCuration activity. Row views are reused through a ViewHolder stored as
 * the view's tag.
 */
package com.calvidex.ima.curation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.calvidex.ima.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CurationAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	ArrayList<JSONArray> curation_list;
	private int offset;
	private int row_cnt;
	private Context context;
	
	public CurationAdapter(Context context, ArrayList<JSONArray> curation_list, int offset, int row_cnt){
		 mInflater = LayoutInflater.from(context);
		 this.context = context;
		 this.offset = offset;
		 this.row_cnt = row_cnt;
		 this.curation_list = curation_list;
	}
	
	 @Override 
	 public View getView(int position, View convertView, ViewGroup parent) {
	  ViewHolder holder; 
	  
	  if (convertView == null) {
	    convertView = mInflater.inflate(R.layout.curation_row, null);
	    
	    holder = new ViewHolder();
	    
	    holder.g_title = (TextView) convertView.findViewById(R.id.txt_name);
	    holder.g_cnt = (TextView) convertView.findViewById(R.id.txt_cnt);
	    holder.g_delete = (Button) convertView.findViewById(R.id.btn_delete);

	    convertView.setTag(holder);
	  } else {
	    holder = (ViewHolder) convertView.getTag(); 
	  }
	  
	  // A flat position maps to a page and a slot in it. For example, with row_cnt 30, position 47
	  // is page 1, index 17. This holds only if every page before the last has exactly row_cnt
	  // rows.
	  int page_num = position/row_cnt;
	  int index = position%row_cnt;
	  
	  JSONObject row_data = null;
	  try{
		  row_data = curation_list.get(page_num).getJSONObject(index);
	  } catch(JSONException e){
		  return null;
	  }
	  
	  try{
		  // A missing field shows as empty text rather than failing the row.
		  holder.g_title.setText(row_data.getString("name"));
	  } catch(JSONException e){
		  holder.g_title.setText("");
	  }
	  
	  try{
		  holder.g_cnt.setText("("+row_data.getString("member_cnt") + ")");
	  } catch(JSONException e){
		  holder.g_cnt.setText("");
	  }
	  
	  try{
		  // The id is stored on the button itself, so a recycled row's button always reports the
		  // id of the row it shows now.
		  holder.g_delete.setTag(row_data.getString("id"));
		  holder.g_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The click casts the adapter's context to MyCuration, so this adapter can only be
				// hosted by that activity.
				String id = (String) arg0.getTag();
				((MyCuration)context).deleteCuration(id);
			}
		});
	  } catch(JSONException e){}
 
	  
	  return convertView; 
	 } 
	 
	/**
	 * The row count is the offset given at construction, the total rows loaded. A new adapter is
	 * needed whenever more rows arrive.
	 */
	public int getCount(){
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
	  TextView g_title; 
	  TextView g_cnt;
	  Button g_delete;
	 } 

}
