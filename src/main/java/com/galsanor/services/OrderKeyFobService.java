package com.galsanor.services;

import android.content.Context;

import org.json.JSONObject;

/**
 * Key fob calls made from AsyncTask.doInBackground; each blocks and returns the response body ("" on
 * failure). The user is the token's.
 */
public class OrderKeyFobService
{
	private Context context;

	public OrderKeyFobService(Context context)
	{
		this.context = context;
	}

	/** POST tokens {enabled,tagId}; returns {id,tagId,enabled}. */
	public String addKeyFob(String restUrl, String token, JSONObject body)
	{
		return ProfileService.send(context, "POST", restUrl + "tokens", token, "application/json", ProfileService.json(body), false);
	}

	/** PUT tokens/{id} {enabled}; returns {"success":true}. */
	public String updateKeyFobStatus(String restUrl, String token, String keyFobId, JSONObject body)
	{
		return ProfileService.send(context, "PUT", restUrl + "tokens/" + keyFobId, token, "application/json", ProfileService.json(body), false);
	}

	/** DELETE tokens/{id} (the body is not sent); returns {"success":true}. */
	public String removeKeyFobFromProfile(String restUrl, String token, String keyFobId, JSONObject body)
	{
		return ProfileService.send(context, "DELETE", restUrl + "tokens/" + keyFobId, token, null, null, false);
	}

	/** POST users/{userId}/keyFobOrders {quantity,address,city,state,zipcode}; returns the order. */
	public String orderKeyFob(String restUrl, String token, long userId, JSONObject body)
	{
		return ProfileService.send(context, "POST", restUrl + "users/" + userId + "/keyFobOrders", token,
				"application/json", ProfileService.json(body), false);
	}
}
