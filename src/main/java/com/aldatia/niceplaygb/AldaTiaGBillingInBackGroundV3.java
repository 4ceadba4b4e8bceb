/*
 * Keeps a list of pending server requests, each a URL and a JSON body, as one JSON string in the
 * app's private preferences; saveData appends an entry, deleteVerifyFinishData drops entries by
 * the body's tradeid, and both read the whole list through load and write it back through store.
 */
package com.aldatia.niceplaygb;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The receipts still to verify, kept in SharedPreferences "GoogleBilling" under "niceplaykeyjson"
 * as a JSON array of {"url":..., "jobj":...}.
 */
public class AldaTiaGBillingInBackGroundV3 {
	private static final String PREFS = "GoogleBilling";
	private static final String KEY = "niceplaykeyjson";

	/**
	 * Copies every Bundle entry under its own key, passing its value to JSONObject.put as it is.
	 */
	public static JSONObject BundletoJson(Bundle b) throws JSONException {
		JSONObject json = new JSONObject();
		for (String key : b.keySet()) {
			json.put(key, b.get(key));
		}
		return json;
	}

	public static void saveData(Context context, String url, JSONObject jobj) throws JSONException {
		JSONArray saved = load(context);
		JSONObject entry = new JSONObject();
		entry.put("url", url);
		entry.put("jobj", jobj);
		saved.put(entry);
		store(context, saved);
	}

	public static void deleteVerifyFinishData(Context context, String tradeid) {
		JSONArray saved = load(context);
		JSONArray kept = new JSONArray();
		for (int i = 0; i < saved.length(); i++) {
			JSONObject entry = saved.optJSONObject(i);
			// Every entry whose body has this tradeid is dropped, so duplicates go together; when
			// none match, the list is written back unchanged.
			if (!entry.optJSONObject("jobj").optString("tradeid").equals(tradeid)) {
				kept.put(entry);
			}
		}
		store(context, kept);
	}

	private static JSONArray load(Context context) {
		String text = prefs(context).getString(KEY, "");
		try {
			// An absent or unreadable value counts as an empty list, so the next save starts a new
			// one.
			return text.equals("") ? new JSONArray() : new JSONArray(text);
		} catch (JSONException e) {
			return new JSONArray();
		}
	}

	private static void store(Context context, JSONArray saved) {
		prefs(context).edit().putString(KEY, saved.toString()).apply();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
