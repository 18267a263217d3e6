package com.galsanor.services;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Notification contact calls made from AsyncTask.doInBackground; each blocks and returns the
 * response body ("" on failure).
 */
public class NotificationService
{
	private Context context;

	public NotificationService(Context context)
	{
		this.context = context;
	}

	/** POST users/{userId}/contacts {uri} (any kind of contact); returns the contact with its id. */
	public String createContact(String restUrl, String token, long userId, JSONObject contact)
	{
		return ProfileService.send(context, "POST", restUrl + "users/" + userId + "/contacts", token,
				"application/json", ProfileService.json(contact), false);
	}

	/** POST users/{userId}/contacts/{contactId}/subscriptions [items]; returns the subscriptions array. */
	public String updateSubScriptions(String restUrl, String token, long userId, String contactId, JSONArray subscriptions)
	{
		return ProfileService.send(context, "POST", restUrl + "users/" + userId + "/contacts/" + contactId + "/subscriptions",
				token, "application/json", ProfileService.json(subscriptions), false);
	}
}
