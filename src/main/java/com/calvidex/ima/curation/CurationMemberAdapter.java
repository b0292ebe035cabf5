/*
 * Adapts a member JSONArray to a fixed nine-cell grid. Cell 4 shows a placeholder image, and the
 * other eight cells show members in order, skipping the centre. Cells without a member show an add
 * image. Member cells take their name and picture from the shared Utility.model loader. Members
 * whose owner_id equals the current user get a delete button, which calls back into the hosting
 * CurationMember with the member's index.
 */
package com.calvidex.ima.curation;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvidex.ima.FriendsGetProfilePics;
import com.calvidex.ima.ImaSingleton;
import com.calvidex.ima.R;
import com.calvidex.ima.Utility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CurationMemberAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	JSONArray curation_member;
	private String url;
	private Context context;
	private int type;

	class ViewHolder {
		TextView g_name;
		ImageView g_img;
		ImageView g_delete;
	}

	public CurationMemberAdapter(Context context, JSONArray curation_member, int type) {
		this.context = context;
		mInflater = LayoutInflater.from(context);
		
		this.curation_member = curation_member;
		this.type = type;
		if (Utility.model == null) {
			Utility.model = new FriendsGetProfilePics();
		}
		Utility.model.setListener(this);

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.curation_member_row, null);

			holder = new ViewHolder();

			holder.g_img = (ImageView) convertView.findViewById(R.id.img);
			holder.g_name = (TextView) convertView.findViewById(R.id.txt_name);
			holder.g_delete = (ImageView) convertView.findViewById(R.id.img_delete);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// cell 4 is the centre placeholder; cells after it map to member index - 1
		if(position == 4){
			
			// The centre hides its name and delete button. Other cells turn the name back on
			// below, because the holder is reused.
			holder.g_name.setVisibility(View.GONE);
			holder.g_delete.setVisibility(View.GONE);
			holder.g_img.setImageResource(R.drawable.imgbox_no);
			
		}else {
			JSONObject new_obj;
			// A reused cell may come from the centre or an empty cell with its name hidden.
			holder.g_name.setVisibility(View.VISIBLE);
	
			try {
				if(position < 4){
					Log.i("in", "in : "+position);
					// Cells with no member get back the layout's image and name. The name is
					// hidden just for type 0, whose empty cells do not open the friend picker.
					if(curation_member == null || position >= curation_member.length()) {
						holder.g_img.setImageResource(R.drawable.btn_plus);
						holder.g_name.setText("Add a friend");
						// In type 0 the add cell shows only the plus image, matching
						// CurationMember, where such cells open nothing.
						if(type==0) holder.g_name.setVisibility(View.GONE);
						// The delete button is hidden explicitly, since a recycled cell may have
						// shown it for a member.
						holder.g_delete.setVisibility(View.GONE);
						return convertView;
					}
					
					new_obj = curation_member.getJSONObject(position);
					
				}else{
					// Converts the grid position to a member index: cell 5 becomes member 4 and
					// cell 8 member 7. The delete tag below stores this shifted value, which is
					// the index deleteMember expects.
					position--;
					if(curation_member == null || position >= curation_member.length()) {
						holder.g_img.setImageResource(R.drawable.btn_plus);
						holder.g_name.setText("Add a friend");
						if(type==0) holder.g_name.setVisibility(View.GONE);
						holder.g_delete.setVisibility(View.GONE);
						return convertView;
					}
					
					new_obj = curation_member.getJSONObject(position);
				}
			} catch (JSONException e2) {
				return null;
			}
	
			try {
				// Members without user_data use the top-level user_name. Otherwise the name comes
				// from the nested user_data object.
				if (new_obj.isNull("user_data"))	holder.g_name.setText(new_obj.getString("user_name").trim());
				else 							 	holder.g_name.setText(new_obj.getJSONObject("user_data").getString("name").trim());
			} catch (JSONException e1) {
				holder.g_name.setText("");
			}
	
			try {
				if (new_obj.isNull("user_data")){
					// Without user_data, the image is keyed by F followed by relation_key and
					// loaded from user_img_url.
					holder.g_img.setImageBitmap(Utility.model.getImage("F"+new_obj.getString("relation_key"),new_obj.getString("user_img_url")));
					holder.g_img.setScaleType(ImageView.ScaleType.FIT_XY);
				}
				else{
					if (new_obj.getJSONObject("user_data").isNull("img_url") || new_obj.getJSONObject("user_data").getString("img_url").equals("")) {
						holder.g_img.setImageBitmap(null);
						
					} else {
						// Same rule as the feed adapter: a value starting with h is a full URL,
						// and any other value is an image id for the user-image endpoint. Both are
						// keyed by user_id.
						if(new_obj.getJSONObject("user_data").getString("img_url").substring(0,1).equalsIgnoreCase("h")){
							holder.g_img.setImageBitmap(Utility.model.getImage(new_obj.getString("user_id"),new_obj.getJSONObject("user_data").getString("img_url")));
							holder.g_img.setScaleType(ImageView.ScaleType.FIT_XY);
						}else {
							url = "http://app.example/api/user" + "/get_user_image.php?type="
							+ "U" + "&size=" + "T" + "&user_id=" + new_obj.getString("user_id") + "&img_id=" + new_obj.getJSONObject("user_data").getString("img_url");
							holder.g_img.setImageBitmap(Utility.model.getImage(new_obj.getString("user_id"),url));
							holder.g_img.setScaleType(ImageView.ScaleType.FIT_XY);
						}
					}
				}
			} catch (JSONException e) {
				holder.g_img.setImageBitmap(null);
				
			}
			try {
				// The delete button appears only when the member's owner_id equals the logged-in
				// user's id. A missing owner_id hides it in the catch below.
				if(new_obj.getString("owner_id").equals(ImaSingleton.getInstance().user_id)){
					Log.i("ggg:", "delete  : "+position+"  owner_id"+new_obj.getString("owner_id"));
					holder.g_delete.setVisibility(View.VISIBLE);
					// The index is carried on the view tag and read at click time. Because the
					// holder and button are reused across positions, the tag always gives the
					// member of the cell that was tapped.
					holder.g_delete.setTag(position);
	
					holder.g_delete.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							int position = (Integer) v.getTag();
							Log.i("ggg", ""+position);
							// Only a CurationMember host receives the delete. In any other context
							// the button does nothing.
							if(context instanceof CurationMember)	((CurationMember) context).deleteMember(position);
							
						}
					});
				}else holder.g_delete.setVisibility(View.GONE);
				
			} catch (JSONException e) {
				
				holder.g_delete.setVisibility(View.GONE);
			}
			
		}
		
		return convertView;

	}


	@Override
	public int getCount() {
		// Always nine cells, whatever the member count. With the centre skipped, at most eight
		// members show, with indices 0 to 7.
		return 9;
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
