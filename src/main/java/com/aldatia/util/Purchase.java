/*
 * Keeps a purchase's item type, raw JSON and signature as given, and parses the JSON once when the
 * object is built, so malformed JSON fails there with a JSONException.
 */
package com.aldatia.util;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase as the store reports it: its JSON and the store's signature of that JSON. */
public class Purchase {
	private final String itemType;
	private final String originalJson;
	private final String signature;
	private final JSONObject json;

	public Purchase(String itemType, String originalJson, String signature) throws JSONException {
		this.itemType = itemType;
		this.originalJson = originalJson;
		this.signature = signature;
		this.json = new JSONObject(originalJson);
	}

	public String getItemType() { return itemType; }
	/**
	 * These getters read fields of the parsed JSON through optString, so a missing field gives an
	 * empty string rather than an exception.
	 */
	public String getSku() { return json.optString("productId"); }
	public String getOrderId() { return json.optString("orderId"); }
	public String getDeveloperPayload() { return json.optString("developerPayload"); }
	public String getToken() { return json.optString("purchaseToken"); }
	public String getOriginalJson() { return originalJson; }
	public String getSignature() { return signature; }

	@Override
	public String toString() {
		return "Purchase(type:" + itemType + "): " + originalJson;
	}
}
