/*
 * Builds one page of the app-alert pager. newInstance packs the title, message and image URL into
 * the fragment's arguments, and onCreateView reads them back to fill the inflated layout. When the
 * URL is present and non-empty, a loadAlertImage task fetches and decodes the image on a
 * background thread and sets it on the ImageView once it is done. If the URL is missing or empty,
 * or the download fails, the image view keeps whatever the layout gives it.
 */
package com.galsanor.charge;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galsanor.R;

import java.net.URL;

/**
 * One app-alert page: a title, a message and an image downloaded from imageUrl.
 */
public class MyFragment extends Fragment
{
	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_MESSAGE = "message";
	public static final String EXTRA_IMAGE_URL = "imageUrl";

	/**
	 * The values go into the arguments Bundle rather than fields, so they survive the system
	 * recreating the fragment; onCreateView reads them only through getArguments().
	 */
	public static final MyFragment newInstance(String title, String message, String imageUrl)
	{
		MyFragment f = new MyFragment();
		Bundle bdl = new Bundle(3);
		bdl.putString(EXTRA_TITLE, title);
		bdl.putString(EXTRA_MESSAGE, message);
		bdl.putString(EXTRA_IMAGE_URL, imageUrl);
		f.setArguments(bdl);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.myfragment, container, false);
		((TextView) v.findViewById(R.id.appAlertTitle)).setText(getArguments().getString(EXTRA_TITLE));
		((TextView) v.findViewById(R.id.appAlertMessage)).setText(getArguments().getString(EXTRA_MESSAGE));

		String imageUrl = getArguments().getString(EXTRA_IMAGE_URL);
		// A null or empty URL starts no task, so no network request is made for alerts without an
		// image.
		if (imageUrl != null && !imageUrl.isEmpty()) {
			new loadAlertImage((ImageView) v.findViewById(R.id.appAlertImage)).execute(imageUrl);
		}
		return v;
	}

	/**
	 * Downloads the image off the main thread; the ImageView is only touched in onPostExecute.
	 */
	private static class loadAlertImage extends AsyncTask<String, Void, Bitmap> {
		private ImageView image;

		loadAlertImage(ImageView image) {
			this.image = image;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			try {
				URL url = new URL(params[0]);
				// Opens the connection and decodes the stream in one step; any exception here,
				// such as a malformed URL, a network error or unreadable data, falls to the catch.
				return BitmapFactory.decodeStream(url.openConnection().getInputStream());
			} catch (Exception e) {
				// A null bitmap means failure, and onPostExecute skips it, leaving the view
				// unchanged.
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bitmap bmp) {
			if (bmp != null) {
				image.setImageBitmap(bmp);
			}
		}
	}
}
