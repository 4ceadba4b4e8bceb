/*
 * Looks up store details for a list of in-app product IDs and reports them to a caller as one JSON
 * array string. getGBillingData stores the listener, IDs and an empty result array, then starts
 * the IabHelper setup. When setup succeeds, the setup callback asks for an inventory query, and
 * queryInventoryFinishedListener turns each product's details into a JSON object. Exactly one
 * onQueryFinished call reports the outcome of each step, and the helper is disposed once the query
 * has answered.
 */
package com.aldatia.niceplaygb;

import android.app.Activity;
import android.util.Log;

import com.aldatia.util.IabHelper;
import com.aldatia.util.IabResult;
import com.aldatia.util.Inventory;
import com.aldatia.util.SkuDetails;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AldaTiaGBillingItem {

	private static String TAG = "AldaTiaGBillingItem";

	/**
	 * Callback for the single outcome of a query: code 1 with the JSON array text, 0 when the
	 * query failed or found nothing, -1 when setup failed.
	 */
	public interface OnGBillingItemListener {

		public void onQueryFinished(int code, String json, String message);
	}// interface


	private OnGBillingItemListener mListener = null;

	private IabHelper mHelper = null;
	/**
	 * Requested product IDs and the collected results, replaced on every getGBillingData call and
	 * read later by the inventory callback.
	 */
	private List<String> itemList = null;
	private JSONArray jsonArray = null;

	private IabHelper.QueryInventoryFinishedListener queryInventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inv) {
			if (result.isFailure()) {
				mListener.onQueryFinished(0, "", "Failed to query inventory");
				NPGBLog.e("Failed to query inventory: " + result);
			} else {

				for (int i = 0; i < itemList.size(); i++) {
					Log.e(TAG, "itemList " + itemList.get(i));

					// A product ID the store returns no details for yields null here and is left
					// out of the result without notice.
					SkuDetails skuDetails = inv.getSkuDetails(itemList.get(i));

					if (skuDetails != null) {
						String itemName = skuDetails.getSku();
						String itemPrice = skuDetails.getPrice();
						String itemCurrencyCode = skuDetails.getPriceCurrencyCode();
						String itemType = skuDetails.getType();

						String itemCurrencySymbol = "";
						String itemNum = "";

						// With an empty price, both the symbol and the number stay "".
						if (itemPrice.compareTo("") != 0) {

							char[] letter = itemPrice.toCharArray();

							// Split the price into the leading currency symbol and the numeric part
							int index = 0;
							// Counts the characters before the first digit: "$1.99" gives index 1,
							// symbol "$" and price "1.99"; "1,99 €" gives index 0, symbol "" and
							// price "1,99 €"; a price with no digit puts it all in the symbol.
							for (char a : letter) {

								if (Character.isDigit(a)) {
									break;
								}else {
									index++;
								}
							}

							itemCurrencySymbol = itemPrice.substring(0,index);
							itemNum = itemPrice.substring(index,letter.length);
						}

						try {
							JSONObject jsonObject = new JSONObject();
							jsonObject.put("id", itemName);
							jsonObject.put("currencyCode", itemCurrencyCode);
							jsonObject.put("currencySymbol",itemCurrencySymbol);
							jsonObject.put("price", itemNum);
							jsonObject.put("type", itemType);
							// A failure while building one object skips only that product; the
							// others are still added.
							jsonArray.put(jsonObject);

						} catch (Exception e) {

							Log.d(TAG, "Exception : " + e.toString());
						}
					}
				}//end for (int i = 0; i < itemList.size(); i++) {

				// Finding no product details at all is reported as a failure, in the same way as a
				// failed query.
				if (jsonArray != null && jsonArray.length() != 0) {
					mListener.onQueryFinished(1,
							jsonArray.toString(),
							"The query inventory was successful");
				} else {
					mListener.onQueryFinished(0, "", "Failed to query inventory");
				}

				NPGBLog.d("Initial inventory query finished; enabling main UI.");
			}

			// The helper is disposed once it has answered, on failure as well.
			try {

				// Setting the field to null prevents a second dispose of the same helper.
				if (mHelper != null) {
					mHelper.dispose();
					mHelper = null;
				}

			} catch (Exception e) {
				Log.d(TAG, "Exception : " + e.toString());
			}
		}
	};

	/**
	 * Setup and the query both run asynchronously, so the listener is called later, not before
	 * this method returns.
	 */
	public void getGBillingData(Activity mAct, String[] moreItemSkus, String base64, OnGBillingItemListener onGBillingItemListener) {

		mListener = onGBillingItemListener;

		mHelper = new IabHelper(mAct, base64);

		// The list is a fixed-size view backed by the caller's array.
		itemList = Arrays.asList(moreItemSkus);

		jsonArray = new JSONArray();

		for (int i = 0; i < moreItemSkus.length; i++) {
			Log.d(TAG, "moreItemSkus = " + moreItemSkus[i]);
		}

		Log.d(TAG, "base64 = " + base64);

		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");

				if (!result.isSuccess()) {
					// Oh noes, there was a problem.

					mListener.onQueryFinished(-1, "", "Failed to IabSetup");

					Log.e(TAG, "Problem setting up in-app billing: " + result);
					try {
						mHelper.dispose();
					} catch (IabHelper.IabAsyncInProgressException e) {
						Log.d(TAG, "Exception : " + e.toString());
					}
					return;
				}

				// Answers -1 if the helper has been cleared, so the query below always runs on a
				// live helper.
				if (mHelper == null) {

					mListener.onQueryFinished(-1, "", "Failed to IabSetup");
					return;
				}

				// IAB is fully set up. Now, let's get an inventory of stuff we
				// own.
				Log.d(TAG, "Setup successful. Querying inventory.");

				try {

					// Asks for full product details and passes the same IDs as both the in-app and
					// the subscription lists.
					mHelper.queryInventoryAsync(true, itemList, itemList,
							queryInventoryFinishedListener);

				} catch (IabHelper.IabAsyncInProgressException e) {

					Log.d(TAG, "Exception : " + e.toString());

					mListener.onQueryFinished(0, "",
							"Failed to query inventory");
				}
			}
		});

	}
}
