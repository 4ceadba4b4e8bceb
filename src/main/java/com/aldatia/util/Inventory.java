/*
 * Keeps product details and owned purchases in two maps keyed by the SKU each object reports.
 * Adding one whose SKU is already present replaces the earlier entry, and looking up an unknown
 * SKU returns null.
 */
package com.aldatia.util;

import java.util.HashMap;
import java.util.Map;

/** The products' details and the owned purchases, by SKU. */
public class Inventory {
	private final Map<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();
	private final Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();

	public SkuDetails getSkuDetails(String sku) {
		return skuMap.get(sku);
	}

	public Purchase getPurchase(String sku) {
		return purchaseMap.get(sku);
	}

	void addSkuDetails(SkuDetails details) {
		skuMap.put(details.getSku(), details);
	}

	void addPurchase(Purchase purchase) {
		purchaseMap.put(purchase.getSku(), purchase);
	}
}
