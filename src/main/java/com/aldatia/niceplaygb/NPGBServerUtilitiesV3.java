package com.aldatia.niceplaygb;

import android.content.Context;
import android.os.Bundle;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import org.json.JSONObject;

/** The client of the payment server. */
public class NPGBServerUtilitiesV3 {
	/**
	 * The URLs below are public and non-final so they can point elsewhere, as
	 * UnityHostExample.pointPaymentServerAt does.
	 */
	private static final String Domain = "https://api.shop.example";
	private static final int TIMEOUT_MS = 15000;

	public static String TradeInfoUrl = Domain + "/IAP/MobileCreate";
	public static String VerifyReceiptUrl = Domain + "/IAP/MobileReceipt";
	public static String DebugLogUrl = Domain + "/IAP/DebugLog";

	/**
	 * GETs the url with the Bundle's entries as query parameters and returns the answer as JSON,
	 * or null on any failure. "Key" comes already URL-encoded from its caller.
	 */
	public static JSONObject getTradeInfoWithGet(Context context, Bundle b, String url) {
		try {
			StringBuilder query = new StringBuilder();
			for (String name : b.keySet()) {
				String value = String.valueOf(b.get(name));
				// The first entry gets "?" and the rest "&", so url must not already hold a query.
				// Order follows keySet.
				query.append(query.length() == 0 ? "?" : "&").append(name).append('=')
						.append(name.equals("Key") ? value : URLEncoder.encode(value, "utf-8"));
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(url + query).openConnection();
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			try {
				// "\\A" reads the whole body. An empty body, an HTTP error status, a timeout or
				// non-JSON text all end in the catch and return null.
				String body = new Scanner(conn.getInputStream(), "utf-8").useDelimiter("\\A").next();
				NPGBLog.d("server answer: " + body);
				return new JSONObject(body);
			} finally {
				conn.disconnect();
			}
		} catch (Exception e) {
			NPGBLog.e("server request failed: " + e);
			return null;
		}
	}

	/** Sends a debug line to the payment server; failures are ignored. */
	public static void sendDebugLog(String functionname, String key1, String status, String message) {
		Bundle b = new Bundle();
		b.putString("functionname", functionname);
		b.putString("key1", key1);
		b.putString("status", status);
		b.putString("message", message);
		// Runs on the calling thread and blocks it for up to both 15 s timeouts.
		getTradeInfoWithGet(null, b, DebugLogUrl);
	}
}
