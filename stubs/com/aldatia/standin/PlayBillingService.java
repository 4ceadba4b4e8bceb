/*
 * Stand-in for the Play Store's billing service (a billing host that can't run here). It answers
 * as the store would, and unpaid: products come from its catalogue, a purchase is refused as
 * canceled unless a test's own call sets another answer, and it owns only the purchases a test
 * adds; billing is available unless a test's own call says otherwise. It has no signing key, so
 * the purchases it reports carry no valid signature.
 */
package com.aldatia.standin;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class PlayBillingService extends IInAppBillingService.Stub {
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Context context;
    private final Map<String, String[]> catalogue = new LinkedHashMap<String, String[]>();
    /** Owned purchases' JSON by purchase token. */
    private final Map<String, String> owned = new LinkedHashMap<String, String>();
    private int buyResponse = RESULT_USER_CANCELED;
    private boolean billingAvailable = true;

    public PlayBillingService(Context context) {
        this.context = context;
    }

    /** Adds a product: its type ("inapp" or "subs"), a price such as "NT$30", its currency code. */
    public void addProduct(String sku, String type, String price, String currencyCode) {
        catalogue.put(sku, new String[]{type, price, currencyCode});
    }

    /** A test's own call: the store owns this purchase. */
    public void addOwnedPurchase(String sku, String purchaseToken) {
        owned.put(purchaseToken, "{\"orderId\":\"GPA." + purchaseToken + "\",\"packageName\":\""
                + context.getPackageName() + "\",\"productId\":\"" + sku + "\",\"purchaseTime\":"
                + System.currentTimeMillis() + ",\"purchaseState\":0,\"developerPayload\":\"\",\"purchaseToken\":\""
                + purchaseToken + "\"}");
    }

    /** A test's own call: the answer getBuyIntent gives (OK opens the purchase screen). */
    public void setBuyResponse(int response) {
        buyResponse = response;
    }

    /** A test's own call: billing is unavailable, as on a device with no Google account. */
    public void setBillingAvailable(boolean available) {
        billingAvailable = available;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return billingAvailable && apiVersion == 3 && (type.equals("inapp") || type.equals("subs")) ? RESULT_OK : 3;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            String[] product = catalogue.get(sku);
            if (product != null && product[0].equals(type)) {
                // Entries lack the store's price_amount_micros and description fields.
                details.add("{\"productId\":\"" + sku + "\",\"type\":\"" + type + "\",\"price\":\"" + product[1]
                        + "\",\"price_currency_code\":\"" + product[2] + "\",\"title\":\"" + sku + "\"}");
            }
        }
        Bundle answer = response(RESULT_OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!catalogue.containsKey(sku)) {
            return response(RESULT_ITEM_UNAVAILABLE);
        }
        Bundle answer = response(buyResponse);
        if (buyResponse == RESULT_OK) {
            Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku)
                    .putExtra("developerPayload", developerPayload);
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return answer;
    }

    /**
     * continuationToken is ignored, so every owned purchase comes in one answer, and a "subs"
     * query always gives an empty list.
     */
    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        if (type.equals("inapp")) {
            for (String json : owned.values()) {
                data.add(json);
                signatures.add("");
            }
        }
        Bundle answer = response(RESULT_OK);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }

    private static Bundle response(int code) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", code);
        return b;
    }
}
