/*
 * Shows memos in a list by mapping each flat row position onto pages of JSON arrays, where every
 * page holds row_cnt items. getView inflates a row or reuses one, using a ViewHolder cached in the
 * view's tag. It fills the date, title and content, leaving any missing field blank. The delete
 * and update buttons call back into the hosting context, which must be a Schedule, with the row
 * position.
 */
package com.calvidex.ima.memo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.calvidex.ima.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleAdapter extends BaseAdapter{
    private LayoutInflater mInflater;
    private Context context;
    /**
     * offset is the row count reported to the list; row_cnt is the number of items per page in
     * memo_list.
     */
    private int offset;
    private int row_cnt;

    /**
     * Each element is one loaded page, and its index is the page number.
     */
    ArrayList<JSONArray> memo_list;
    /**
     * A single Date and formatter are shared by all rows and reset per row rather than allocated
     * each time; the formatter uses the device configuration's locale.
     */
    Date date;
    SimpleDateFormat sdf;

    public ScheduleAdapter(Context mc, ArrayList<JSONArray> memo_list, int offset, int row_cnt) {
        mInflater = LayoutInflater.from(mc);
        context = mc;        
        this.offset = offset;
        this.row_cnt = row_cnt;
        this.memo_list = memo_list;

        date = new Date();
        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", context.getResources().getConfiguration().locale);
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        /* Memory를 적게 사용하기 위한 부분. 
         * 속도가 비교적 떨어지는 findViewById를 최대한 적게 이용하여 효율을 높임 */        
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.schedule_row, null);
            holder = new ViewHolder();

            holder.g_date = (TextView) convertView.findViewById(R.id.txt_date);
            holder.g_title = (TextView) convertView.findViewById(R.id.txt_title);
            holder.g_content = (TextView)convertView.findViewById(R.id.txt_content);
            holder.g_delete = (Button) convertView.findViewById(R.id.btn_delete);
            holder.g_update = (Button) convertView.findViewById(R.id.btn_update);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // With row_cnt 10, position 23 maps to page 2, index 3; row_cnt must not be zero.
        int page_num = position / row_cnt;
        int index = position % row_cnt;

        JSONObject item;
        try {
	        item = memo_list.get(page_num).getJSONObject(index);
		} catch (JSONException e) {
			return null;
		}
        
        try {
        	date.setTime(item.getLong("todo_date"));
        	holder.g_date.setText(sdf.format(date));
		} catch (JSONException e1) {
			holder.g_date.setText("");
		}               
        
        try{
            holder.g_title.setText(item.getString("title"));
        }catch(JSONException e){
            holder.g_title.setText("");
        }
        
        try{
            holder.g_content.setText(item.getString("content"));
        }catch(JSONException e){
            holder.g_content.setText("");
        }
        
        // The position is stored in the button's tag because recycled rows keep their buttons, so
        // the click reads the row it currently shows.
        holder.g_delete.setTag(Integer.valueOf(position));
        holder.g_delete.setOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View v) {
                // The cast requires the adapter to have been built with a Schedule as its Context.
                Integer position = (Integer)v.getTag();
                ((Schedule)context).deleteMemo(position);                
            }
        });
        
        holder.g_update.setTag(Integer.valueOf(position));
        holder.g_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer position = (Integer)v.getTag();
                ((Schedule)context).updateMemo(position);
            }
        });
        return convertView;
    }

    /* 현재 표시되는 item의 수 */
    public int getCount() {
        // The count comes from the caller's offset, not from the sizes of the pages in memo_list.
        return offset;
    }

    public Object getItem(int position) {
        return null;
    }
    
    public long getItemId(int position) {
        return position;
    }

    /**
     * Holds a row's child views, found once at inflation and reached later through the row's tag.
     */
    class ViewHolder {
        TextView g_date;
        TextView g_title;
        TextView g_content;
        Button g_delete;
        Button g_update;
    }

}
