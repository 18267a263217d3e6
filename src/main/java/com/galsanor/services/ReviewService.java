package com.galsanor.services;

import android.content.Context;
import android.util.Log;

import com.galsanor.application.GalsaNorApplication.GalsaNorApplication;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * Posts a location review through the REST API, with the token and client headers set up by
 * RequestService.
 */
public class ReviewService extends RequestService
{

	public ReviewService(String token, Context context)
	{
		super(token, context);
	}

	/**
	 * POST reviews {locationId,userId,rating,comment}. onSuccess runs on the UI thread once the server
	 * has stored the review; a failure is only logged.
	 */
	public void postReview(String locationId, long userId, int rating, String comment, final Runnable onSuccess)
	{
		GalsaNorApplication application = (GalsaNorApplication) getContext();
		String reviewUrl = application.getRest_url() + "reviews";
		StringEntity entity;
		try {
			JSONObject review = new JSONObject();
			review.put("locationId", locationId);
			review.put("userId", userId);
			review.put("rating", rating);
			review.put("comment", comment);
			entity = new StringEntity(review.toString(), "UTF-8");
		} catch (Exception e) {
			Log.e("postReview", e.toString());
			return;
		}

		getClient().post(getContext(), reviewUrl, entity, "application/json", new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				Log.i("postReview", "review posted");
				onSuccess.run();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
				Log.e("postReview", "failed: " + statusCode);
			}
		});
	}
}
