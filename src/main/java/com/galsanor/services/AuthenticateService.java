package com.galsanor.services;

import android.content.Context;

import org.json.JSONObject;

/**
 * Account calls that need no sign-in, made from AsyncTask.doInBackground; each blocks and returns the
 * response body ("" when nothing came back).
 */
public class AuthenticateService
{
	private String baseUrl;
	private Context context;

	public AuthenticateService(String baseUrl, Context context)
	{
		this.baseUrl = baseUrl;
		this.context = context;
	}

	/** POST users/resetPassword {email}; returns {success,message}, also when the server refuses. */
	public String resetPassword(String restUrl, String token, String email)
	{
		JSONObject body = new JSONObject();
		try {
			body.put("email", email);
		} catch (Exception e) {
		}
		return ProfileService.send(context, "POST", restUrl + "users/resetPassword", token, "application/json",
				ProfileService.json(body), true);
	}
}
