package com.galsanor.services;

import android.content.Context;

/**
 * Kept by the station screens; every station and location request is made directly by them.
 */
public class StationService
{
	private String restUrl;
	private Context context;

	public StationService(String restUrl, Context context)
	{
		this.restUrl = restUrl;
		this.context = context;
	}
}
