package com.miletec.carcloud.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the image at the url passed to execute() and shows it in the target view, replacing
 * the placeholder the caller set, in the scale type the caller set. A failed download keeps the
 * placeholder. itemId (the item the image belongs to), the flag (always true) and mode (0 for list
 * rows, 1 for cards and details) don't change the loading.
 */
public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
	private static final int TIMEOUT = 10000;

	private Activity _activity;
	private ImageView _target;

	public DownloadImageTask(Activity act, String itemId, ImageView target, boolean flag, int mode) {
		_activity = act;
		_target = target;
	}

	/**
	 * Stops a pending download, e.g. when its row leaves the screen; the view is not touched any
	 * more.
	 */
	public void cancelWorking() {
		cancel(true);
		_target = null;
		_activity = null;
	}

	@Override
	protected Bitmap doInBackground(String... urls) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(urls[0]).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			InputStream in = conn.getInputStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		ImageView target = _target;
		Activity act = _activity;
		if (bitmap == null || target == null || act == null || act.isFinishing())
			return;
		target.setImageBitmap(bitmap);
	}
}
