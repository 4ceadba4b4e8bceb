/*
 * Parses a product's details JSON once when built, throwing JSONException if it is malformed; each
 * getter reads one field through optString, so an absent field gives an empty string.
 */
package com.aldatia.util;

import org.json.JSONException;
import org.json.JSONObject;

/** A product's details as the store reports them. */
public class SkuDetails {
	private final JSONObject json;

	public SkuDetails(String detailsJson) throws JSONException {
		this.json = new JSONObject(detailsJson);
	}

	public String getSku() { return json.optString("productId"); }
	public String getType() { return json.optString("type"); }
	public String getPrice() { return json.optString("price"); }
	public String getPriceCurrencyCode() { return json.optString("price_currency_code"); }
}
