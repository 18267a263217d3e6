package com.galsanor.services;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galsanor.db.DatabaseHelper;

/**
 * Charge-session calls made from AsyncTask.doInBackground; each blocks and returns the response body
 * ("" on failure).
 */
public class ChargeService
{
	private String restUrl;
	private Context context;

	public ChargeService(String restUrl, Context context)
	{
		this.restUrl = restUrl;
		this.context = context;
	}

	/**
	 * POST chargeSessions/{id}/stop; returns {"success":true}. Without a token (null) the signed-in
	 * account's token is read from the database.
	 */
	public String endSession(String token, String chargeSessionId)
	{
		if (token == null) {
			DatabaseHelper dbHelper = new DatabaseHelper(context);
			SQLiteDatabase db = dbHelper.getReadableDB();
			Cursor cur = db.rawQuery("Select * from Authentication where Active=1", new String[]{});
			if (cur.moveToFirst())
				token = cur.getString(cur.getColumnIndex("Token"));
			cur.close();
			dbHelper.close();
		}
		return ProfileService.send(context, "POST", restUrl + "chargeSessions/" + chargeSessionId + "/stop",
				token, "application/json", ProfileService.json("{}"), false);
	}
}
