/*
 * Shows a paged list of curation entries, one row per entry, with the entry's name, date, user
 * name, tags, the user's picture and a button that opens the user's Facebook profile. The rows
 * come from curation_list, a list of JSON pages of row_cnt entries each, and a list position is
 * split into a page and an index within it. The image loader in the static Utility.model is shared
 * across the app and is created on first use. This adapter is registered as its listener each time
 * one is constructed.
 */
package com.calvidex.ima.user;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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

public class GetCurationMeAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private String url;
	/**
	 * Entries per page and the divisor in getView's position split, so it must not be zero.
	 */
	private int row_cnt;
	/**
	 * Reported by getCount as the number of rows, so every position below it must fall inside a
	 * loaded page.
	 */
	private int offset;
	ArrayList<JSONArray> curation_list;
	private Context context;

	public GetCurationMeAdapter(Context context, ArrayList<JSONArray> curation_list, int offset, int row_cnt) {

		mInflater = LayoutInflater.from(context);
		this.offset = offset;
		this.row_cnt = row_cnt;
		this.curation_list = curation_list;
		this.context = context;
		// Creates the shared loader only if none exists yet, then registers this adapter with it
		// on every construction.
		if (Utility.model == null) {
			Utility.model = new FriendsGetProfilePics();
		}
		Utility.model.setListener(this);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final ViewHolder holder;

		// The layout is inflated only when there is no recycled row; the holder caches the child
		// views so recycled rows skip the findViewById lookups.
		if (convertView == null) {

			convertView = mInflater.inflate(R.layout.get_curation_me_row, null);

			holder = new ViewHolder();

			holder.g_img = (ImageView) convertView.findViewById(R.id.img);
			holder.g_curation_name = (TextView) convertView.findViewById(R.id.txt_curation_name);
			holder.g_curation_date = (TextView) convertView.findViewById(R.id.txt_curation_date);

			holder.g_user_name = (TextView) convertView.findViewById(R.id.txt_name);
			holder.g_user_tag = (TextView) convertView.findViewById(R.id.txt_tag);
			holder.g_facebook = (Button) convertView.findViewById(R.id.btn_facebook);

			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// items are stored in pages of row_cnt entries each
		int page_num = position / row_cnt;
		// With row_cnt 20, position 45 gives page 2 (45 / 20) and index 5 (45 % 20).
		int idx = position % row_cnt;
		JSONObject get_curation_info;

		try {
			get_curation_info = curation_list.get(page_num).getJSONObject(idx);
		} catch (JSONException e) {
			return null;
		}

		// Each field is read in its own try so a missing key blanks only that label, and recycled
		// rows never keep the previous entry's text.
		try {
			holder.g_curation_name.setText(get_curation_info.getString("curation_name").trim());
		} catch (JSONException e) {
			holder.g_curation_name.setText("");
		}

		try {
			// Keeps only the text before the first space of the trimmed value, so "A B" shows as
			// "A".
			holder.g_curation_date.setText(get_curation_info.getString("date").trim().split(" ")[0]);
		} catch (JSONException e) {
			holder.g_curation_date.setText("");
		}

		try {
			holder.g_user_name.setText(get_curation_info.getString("user_name").trim());
		} catch (JSONException e) {
			holder.g_user_name.setText("");
		}

		try {
			holder.g_user_tag.setText(get_curation_info.getString("tag_all").trim());
		} catch (JSONException e) {
			holder.g_user_tag.setText("");
		}

		// 사진 적용
		try {
			if (!get_curation_info.isNull("img_url") && !get_curation_info.getString("img_url").equals("")) {

				// A value starting with "h" or "H" is passed to the loader as a full address. Any
				// other value is treated as an image id and built into a request for the user's
				// thumbnail. Both paths key the image by user_id.
				if (get_curation_info.getString("img_url").substring(0, 1).equalsIgnoreCase("h")) {
					holder.g_img.setImageBitmap(Utility.model.getImage(get_curation_info.getString("user_id"), get_curation_info.getString("img_url")));
					holder.g_img.setScaleType(ImageView.ScaleType.FIT_XY);
				} else {
					url = "http://api.app.example/api/user/get_user_image.php?" + "type=U&size=T&user_id=" + get_curation_info.getString("user_id") + "&img_id=" + get_curation_info.getString("img_url");
					holder.g_img.setImageBitmap(Utility.model.getImage(get_curation_info.getString("user_id"), url));

					holder.g_img.setScaleType(ImageView.ScaleType.FIT_XY);
				}
			} else {
				// Clears the picture so a recycled row does not keep showing another user's image.
				holder.g_img.setImageBitmap(null);
			}
		} catch (JSONException e) {
			holder.g_img.setImageBitmap(null);
		}

		try {
			// The id rides on the button's tag, so the listener reads the id of whichever row the
			// button currently belongs to at click time.
			holder.g_facebook.setTag(get_curation_info.getString("facebook_id"));

			holder.g_facebook.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String fb_id = (String) v.getTag();

					try {
						// getPackageInfo throws when the Facebook app is not installed. The catch
						// then opens the profile in a browser instead. Any failure to start the
						// app intent also lands there.
						context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/" + fb_id));
						context.startActivity(intent);
					} catch (Exception e) {
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/profile/" + fb_id));
						context.startActivity(i);
					}
				}
			});
		} catch (JSONException e) {

			holder.g_facebook.setOnClickListener(null);
		}

		return convertView;

	}

	class ViewHolder {
		ImageView g_img;
		TextView g_curation_name;
		TextView g_curation_date;
		TextView g_user_name;
		TextView g_user_tag;
		Button g_facebook;
	}

	@Override
	public int getCount() {
		// Counts rows by offset, not by the number of entries in the loaded pages.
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
