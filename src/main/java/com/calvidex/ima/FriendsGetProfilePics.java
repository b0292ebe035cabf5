/*
 * Keeps downloaded bitmaps in memory by key and fetches a missing one with one AsyncTask per key,
 * so getImage returns null at first and the picture on a later call. While a download runs, the
 * loading set keeps the same key from starting a second task. When the download ends,
 * onPostExecute clears the key, stores the bitmap and tells the listener adapter to redraw. The
 * redraw makes the adapter call getImage again, and this time it finds the picture.
 */
package com.calvidex.ima;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.BaseAdapter;

import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

/**
 * Keeps the pictures of list rows by key. A picture not yet here is downloaded in the
 * background, and the adapter last set as listener is redrawn when it arrives.
 */
public class FriendsGetProfilePics {

	private HashMap<String, Bitmap> images = new HashMap<String, Bitmap>();
	private HashSet<String> loading = new HashSet<String>();
	private BaseAdapter listener;

	public void setListener(BaseAdapter listener) {
		this.listener = listener;
	}

	public Bitmap getImage(String id, String url) {
		if (images.containsKey(id)) {
			return images.get(id);
		}
		// add returns false when the key is already loading, so a row redrawn during its download
		// starts no second task.
		if (loading.add(id)) {
			new GetPicAsyncTask().execute(id, url);
		}
		return null;
	}

	/** Downloads the picture at the URL; null when that fails. Runs off the main thread. */
	public static Bitmap download(String url) {
		try {
			HttpResponse response = HttpUtils.getNewHttpClient().execute(new HttpGet(url));
			InputStream is = response.getEntity().getContent();
			// decodeStream gives null for data that is not an image, which callers treat the same
			// as a failed download.
			Bitmap bm = BitmapFactory.decodeStream(is);
			is.close();
			return bm;
		} catch (Exception e) {
			return null;
		}
	}

	private class GetPicAsyncTask extends AsyncTask<String, Void, Bitmap> {
		String id;

		@Override
		protected Bitmap doInBackground(String... params) {
			// The id is kept on the task because onPostExecute receives only the bitmap and needs
			// the key to store it under.
			id = params[0];
			return download(params[1]);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// The key is removed even when the download failed, so the next getImage for it tries
			// again.
			loading.remove(id);
			if (result != null) {
				images.put(id, result);
				if (listener != null) {
					listener.notifyDataSetChanged();
				}
			}
		}
	}
}
