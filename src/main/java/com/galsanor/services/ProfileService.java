package com.galsanor.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.apache.http.entity.mime.MultipartEntity;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Profile calls made from AsyncTask.doInBackground. Each call blocks and returns the response body,
 * or "" when the request fails. Also holds the blocking request used by the other synchronous
 * services of this package.
 */
public class ProfileService
{
	private Context context;

	public ProfileService(Context context)
	{
		this.context = context;
	}

	/** PUT users/{userId} with the changed fields; returns the user JSON. */
	public String updateProfileInfo(String restUrl, String token, long userId, JSONObject body)
	{
		return send(context, "PUT", restUrl + "users/" + userId, token, "application/json", json(body), false);
	}

	/** POST users/{userId}/profilePhoto with the multipart body (part "file"); returns the user JSON. */
	public String updateProfilePicture(String restUrl, String token, long userId, MultipartEntity body)
	{
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			body.writeTo(out);
			return send(context, "POST", restUrl + "users/" + userId + "/profilePhoto", token,
					body.getContentType().getValue(), out.toByteArray(), false);
		} catch (Exception e) {
			Log.e("ProfileService", "picture: " + e);
			return "";
		}
	}

	/** PUT users/{userId}/password {oldPassword,newPassword}; returns "true" or "false". */
	public String updatePassword(String restUrl, String token, long userId, JSONObject body)
	{
		return send(context, "PUT", restUrl + "users/" + userId + "/password", token, "application/json", json(body), false).trim();
	}

	static byte[] json(Object body)
	{
		try {
			return body.toString().getBytes("UTF-8");
		} catch (Exception e) {
			return new byte[0];
		}
	}

	/**
	 * Sends one request and waits for it. Headers as RequestService sets them, with the given token.
	 * Returns the body of a 2xx reply; otherwise "" (or the error body when keepErrorBody is set).
	 */
	static String send(Context context, String method, String url, String token, String contentType,
			byte[] body, boolean keepErrorBody)
	{
		HttpURLConnection conn = null;
		try {
			SharedPreferences preferences = context.getSharedPreferences("com.galsanor", Context.MODE_PRIVATE);
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod(method);
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(20000);
			conn.setRequestProperty("Accept", "application/json");
			conn.setRequestProperty("X-EVC-Token", token == null ? "" : token);
			conn.setRequestProperty("X-EVC-Device-Id", preferences.getString("isRegisteredForPush", ""));
			if (body != null) {
				conn.setRequestProperty("Content-Type", contentType);
				conn.setDoOutput(true);
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			}
			int status = conn.getResponseCode();
			InputStream in = status < 300 ? conn.getInputStream() : conn.getErrorStream();
			String text = "";
			if (in != null) {
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				byte[] chunk = new byte[4096];
				int n;
				while ((n = in.read(chunk)) != -1) {
					buffer.write(chunk, 0, n);
				}
				in.close();
				text = buffer.toString("UTF-8");
			}
			Log.i("request", method + " " + url + " -> " + status);
			return status < 300 || keepErrorBody ? text : "";
		} catch (Exception e) {
			Log.e("request", method + " " + url + ": " + e);
			return "";
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
