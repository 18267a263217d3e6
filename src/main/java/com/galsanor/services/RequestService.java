package com.galsanor.services;

import android.content.Context;
import android.content.SharedPreferences;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.ResponseHandlerInterface;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * Base for API services. Each instance owns one AsyncHttpClient whose headers are fixed when it is
 * constructed.
 */
public class RequestService
{
	private String token;
	private Context context;
	private AsyncHttpClient client = null;
	
	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	protected Context getContext() {
		return context;
	}

	public AsyncHttpClient getClient() {
		return client;
	}

	public void setClient(AsyncHttpClient client) {
		this.client = client;
	}

	public RequestService(String token, Context context)
	{
		this.token = token;
		this.context = context;
		this.client = new AsyncHttpClient() {
			// All requests of a client share its HttpContext, where each request's connection is
			// kept; with a context of its own on top of it, a request never reads the connection of
			// another one as that is released (which fails it with "Connection has been shut down").
			@Override
			protected AsyncHttpRequest newAsyncHttpRequest(DefaultHttpClient client, HttpContext httpContext,
					HttpUriRequest uriRequest, String contentType, ResponseHandlerInterface responseHandler,
					Context context) {
				return super.newAsyncHttpRequest(client, new BasicHttpContext(httpContext), uriRequest, contentType,
						responseHandler, context);
			}
		};
		
		
		SharedPreferences preferences = context.getSharedPreferences("com.galsanor", Context.MODE_PRIVATE);
		
		// The device id sent to the server comes from this preference. It is "" until a value is
		// stored.
		String regId = preferences.getString("isRegisteredForPush", "");
		
		
		this.client.addHeader("Accept", "application/json");
		// Added once here; calling setToken later does not change this header.
		this.client.addHeader("X-EVC-Token", this.token);
		this.client.addHeader("X-EVC-Device-Id", regId);
		// 20000 ms, a 20-second timeout.
		this.client.setTimeout(20000);
	}
}
