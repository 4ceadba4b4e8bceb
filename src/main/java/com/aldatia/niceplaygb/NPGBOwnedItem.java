/*
 * Holds one owned purchase's seven fields, set and read through plain getters and setters that do
 * no checks; each field is null until its setter is called.
 */
package com.aldatia.niceplaygb;

/** One purchase that Play reports as owned, as sent to the shop server. */
public class NPGBOwnedItem {
	private String orderId;
	private String packageName;
	private String productId;
	/**
	 * Time and state are kept as strings like the other fields, so any numeric value must be
	 * turned into text by the code that fills this item.
	 */
	private String purchaseTime;
	private String purchaseState;
	private String developerPayload;
	private String purchaseToken;

	public String getOrderId() { return orderId; }
	public void setOrderId(String orderId) { this.orderId = orderId; }
	public String getPackageName() { return packageName; }
	public void setPackageName(String packageName) { this.packageName = packageName; }
	public String getProductId() { return productId; }
	public void setProductId(String productId) { this.productId = productId; }
	public String getPurchaseTime() { return purchaseTime; }
	public void setPurchaseTime(String purchaseTime) { this.purchaseTime = purchaseTime; }
	public String getPurchaseState() { return purchaseState; }
	public void setPurchaseState(String purchaseState) { this.purchaseState = purchaseState; }
	public String getDeveloperPayload() { return developerPayload; }
	public void setDeveloperPayload(String developerPayload) { this.developerPayload = developerPayload; }
	public String getPurchaseToken() { return purchaseToken; }
	public void setPurchaseToken(String purchaseToken) { this.purchaseToken = purchaseToken; }
}
