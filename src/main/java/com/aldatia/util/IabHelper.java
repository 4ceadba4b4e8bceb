/*
 * Binds the Play billing service and runs its version-3 calls: startSetup connects and records
 * whether subscriptions are supported, and every later call goes through mService, which is set
 * only once the connection arrives. queryInventoryAsync and consumeAsync claim mAsyncOperation,
 * make their binder calls on a new thread and release the claim in finishAsync on the main thread.
 * launchPurchaseFlow claims it too, but keeps it until handleActivityResult gets the matching
 * request code, or releases it at once when the buy intent cannot be sent. Signatures are checked
 * in verifyPurchase against the key given to the constructor.
 */
package com.aldatia.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the Play Store's in-app billing service (version 3). One asynchronous operation runs
 * at a time; its listener is called on the main thread after the operation is marked finished, so
 * a listener may start the next one. Every purchase must carry a signature that verifies against
 * the app's public key.
 */
public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	/**
	 * Negative codes are made by this helper itself; the store's own response codes are passed
	 * through unchanged.
	 */
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;

	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBS = "subs";
	private static final int API_VERSION = 3;
	/**
	 * Most SKUs sent in one getSkuDetails request; querySkuDetails splits longer lists into
	 * batches of this size.
	 */
	private static final int SKU_BATCH = 20;
	private static final String TAG = "IabHelper";

	public static class IabAsyncInProgressException extends Exception {
		public IabAsyncInProgressException(String message) {
			super(message);
		}
	}

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	private final Context mContext;
	private final String mSignatureBase64;
	/**
	 * Bound to the main looper, so finishAsync delivers listener calls on the main thread from any
	 * worker thread.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog = false;
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	/**
	 * Stays false until setup finds subscription support; while false, queryInventoryAsync leaves
	 * subscriptions out.
	 */
	private boolean mSubscriptionsSupported = false;
	/**
	 * Name of the operation in progress, or null; read and written only inside synchronized code,
	 * so start, end and dispose checks see one value.
	 */
	private String mAsyncOperation = null;

	/**
	 * Request code, listener and item type are set when a purchase screen is launched and read
	 * back by handleActivityResult.
	 */
	private int mRequestCode;
	private String mPurchasingItemType;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		// The application context is kept and used for binding, unbinding and the package name.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/** Binds the billing service and checks that it supports in-app billing version 3. */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// mService is set before the support checks, so it stays usable even when setup
				// then reports a failure.
				mService = IInAppBillingService.Stub.asInterface(service);
				String packageName = mContext.getPackageName();
				try {
					// The inapp check decides setup: any non-zero answer, such as 3, is passed to
					// the listener as the result code.
					int response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
					if (response != BILLING_RESPONSE_RESULT_OK) {
						listener.onIabSetupFinished(new IabResult(response, "Billing v3 is not supported"));
						return;
					}
					// Subscription support only sets the flag; a non-zero answer here does not
					// fail setup.
					mSubscriptionsSupported = mService.isBillingSupported(API_VERSION, packageName,
							ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
					logDebug("Setup finished; subscriptions supported: " + mSubscriptionsSupported);
					listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful"));
				} catch (Exception e) {
					listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
							"Error checking billing support: " + e));
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}
		};
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// When binding is refused, the listener is called before startSetup returns.
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
					"Billing service unavailable on device"));
		}
	}

	/** Unbinds the billing service; not while an operation still needs it. */
	public void dispose() throws IabAsyncInProgressException {
		synchronized (this) {
			// dispose refuses to unbind while an operation holds the claim; the caller must wait
			// for its listener, or for handleActivityResult during a purchase.
			if (mAsyncOperation != null) {
				throw new IabAsyncInProgressException("Can't dispose because " + mAsyncOperation
						+ " is in progress");
			}
		}
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
			mServiceConn = null;
		}
		mService = null;
		mPurchaseListener = null;
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener)
			throws IabAsyncInProgressException {
		queryInventoryAsync(false, null, null, listener);
	}

	/** The owned purchases of both types and, when asked, the details of the listed SKUs. */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> inappSkus,
			final List<String> subsSkus, final QueryInventoryFinishedListener listener)
			throws IabAsyncInProgressException {
		// Claims the operation before the thread starts, so a second call throws here and no
		// thread is created.
		flagStartAsync("refresh inventory");
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Inventory inv = new Inventory();
				int response;
				try {
					// Steps run in order and stop at the first non-OK code: inapp purchases, inapp
					// details, then subscription purchases and details when supported.
					response = queryPurchases(inv, ITEM_TYPE_INAPP);
					if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
						response = querySkuDetails(inv, ITEM_TYPE_INAPP, inappSkus);
					}
					if (response == BILLING_RESPONSE_RESULT_OK && mSubscriptionsSupported) {
						response = queryPurchases(inv, ITEM_TYPE_SUBS);
						if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
							response = querySkuDetails(inv, ITEM_TYPE_SUBS, subsSkus);
						}
					}
				} catch (Exception e) {
					Log.e(TAG, "Error refreshing inventory", e);
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				// The listener receives inv even on failure, holding whatever was added before the
				// failing step.
				final IabResult result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
						? "Inventory refresh successful" : "Error refreshing inventory");
				finishAsync(new Runnable() {
					@Override
					public void run() {
						listener.onQueryInventoryFinished(result, inv);
					}
				});
			}
		}).start();
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
			throws IabAsyncInProgressException {
		flagStartAsync("consume");
		new Thread(new Runnable() {
			@Override
			public void run() {
				IabResult consumed;
				try {
					// Consumption is by purchase token; the store's response code becomes the
					// result unchanged.
					int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(),
							purchase.getToken());
					consumed = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK
							? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku());
				} catch (Exception e) {
					consumed = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error consuming: " + e);
				}
				final IabResult result = consumed;
				finishAsync(new Runnable() {
					@Override
					public void run() {
						listener.onConsumeFinished(purchase, result);
					}
				});
			}
		}).start();
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
		launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
	}

	public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
		launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
	}

	private void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
		flagStartAsync("launchPurchaseFlow");
		IabResult failure;
		try {
			// mService must be set by a completed setup; if it is null, the exception is caught
			// below and reported as SEND_INTENT_FAILED.
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku,
					itemType, extraData);
			int response = getResponseCode(buyIntentBundle);
			if (response == BILLING_RESPONSE_RESULT_OK) {
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				// Purchase state is stored before the screen starts, because its result comes back
				// only through handleActivityResult.
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				mPurchasingItemType = itemType;
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode,
						new Intent(), 0, 0, 0);
				// The operation stays claimed after this return; on this path only
				// handleActivityResult releases it.
				return;
			}
			failure = new IabResult(response, "Unable to buy item");
		} catch (Exception e) {
			failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent: " + e);
		}
		// On failure the claim is released before the listener runs, so the listener may start
		// another operation at once.
		flagEndAsync();
		listener.onIabPurchaseFinished(failure, null);
	}

	/** Handles the purchase screen's result; true when the request code is the purchase's own. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns false and leaves the claim untouched for another request code or when no
		// purchase is pending, so callers can pass every activity result through.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// The pending listener is cleared and the claim released before any listener call, so a
		// repeated result is ignored and the listener may start consumeAsync.
		mPurchaseListener = null;
		flagEndAsync();

		if (data == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
			return true;
		}
		int response = getResponseCode(data.getExtras());
		// Example: RESULT_CANCELED gives code 1 whatever the bundle says; RESULT_OK with
		// RESPONSE_CODE 7 gives code 7 and no purchase.
		if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(resultCode == Activity.RESULT_CANCELED
					? BILLING_RESPONSE_RESULT_USER_CANCELED : response, "Purchase not completed"), null);
			return true;
		}
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		try {
			// Any exception while building the purchase ends in the catch, reported as
			// BAD_RESPONSE with no purchase.
			Purchase purchase = new Purchase(mPurchasingItemType, purchaseData, signature);
			// A failed check still hands the parsed purchase to the listener, with
			// VERIFICATION_FAILED as the result.
			if (!verifyPurchase(purchaseData, signature)) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
						"Signature verification failed for sku " + purchase.getSku()), purchase);
				return true;
			}
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		} catch (Exception e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE,
					"Failed to parse purchase data"), null);
		}
		return true;
	}

	private int queryPurchases(Inventory inv, String itemType) throws Exception {
		String continueToken = null;
		do {
			// Owned purchases come in pages; each later request passes the previous page's
			// continuation token.
			Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), itemType, continueToken);
			int response = getResponseCode(owned);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return response;
			}
			ArrayList<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			for (int i = 0; i < purchases.size(); i++) {
				// One bad signature stops the whole query with VERIFICATION_FAILED; purchases
				// already added stay in inv.
				if (!verifyPurchase(purchases.get(i), signatures.get(i))) {
					Log.w(TAG, "Purchase signature verification failed: " + purchases.get(i));
					return IABHELPER_VERIFICATION_FAILED;
				}
				inv.addPurchase(new Purchase(itemType, purchases.get(i), signatures.get(i)));
			}
			continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
		} while (continueToken != null && !continueToken.isEmpty());
		return BILLING_RESPONSE_RESULT_OK;
	}

	private int querySkuDetails(Inventory inv, String itemType, List<String> skus) throws Exception {
		// A null SKU list counts as success with no request made.
		if (skus == null) {
			return BILLING_RESPONSE_RESULT_OK;
		}
		// Example: 45 SKUs go out as three requests covering 0 to 19, 20 to 39 and 40 to 44.
		for (int start = 0; start < skus.size(); start += SKU_BATCH) {
			Bundle query = new Bundle();
			query.putStringArrayList("ITEM_ID_LIST",
					new ArrayList<String>(skus.subList(start, Math.min(start + SKU_BATCH, skus.size()))));
			Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), itemType, query);
			ArrayList<String> detailsList = details.getStringArrayList("DETAILS_LIST");
			// A reply without DETAILS_LIST is an error even when its code says OK, which then
			// becomes BAD_RESPONSE.
			if (detailsList == null) {
				int response = getResponseCode(details);
				return response == BILLING_RESPONSE_RESULT_OK ? IABHELPER_BAD_RESPONSE : response;
			}
			for (String json : detailsList) {
				inv.addSkuDetails(new SkuDetails(json));
			}
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	/** True only when the signature is the app key's SHA1withRSA signature of the purchase data. */
	private boolean verifyPurchase(String purchaseData, String signature) {
		try {
			// The public key is decoded again on every call; a bad key or signature gives false
			// through the catch.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			verifier.update(purchaseData.getBytes("UTF-8"));
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.w(TAG, "Purchase signature could not be verified: " + e);
			return false;
		}
	}

	/** The store leaves RESPONSE_CODE out when it is OK, and may send it as an int or a long. */
	private static int getResponseCode(Bundle b) {
		Object code = b == null ? null : b.get("RESPONSE_CODE");
		// Example: no RESPONSE_CODE or a null bundle gives 0, and an Integer or Long 6 gives 6;
		// any other type throws ClassCastException.
		return code == null ? BILLING_RESPONSE_RESULT_OK : ((Number) code).intValue();
	}

	private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
		// Only one operation at a time: a second start throws with both names instead of waiting.
		if (mAsyncOperation != null) {
			throw new IabAsyncInProgressException("Can't start async operation (" + operation
					+ ") because another async operation (" + mAsyncOperation + ") is in progress.");
		}
		mAsyncOperation = operation;
		logDebug("Starting async operation: " + operation);
	}

	private synchronized void flagEndAsync() {
		logDebug("Ending async operation: " + mAsyncOperation);
		mAsyncOperation = null;
	}

	/** On the main thread: marks the operation finished, then calls its listener. */
	private void finishAsync(final Runnable callListener) {
		// Posting runs the release and the listener together on the main thread, release first, so
		// the listener can start the next operation.
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				flagEndAsync();
				callListener.run();
			}
		});
	}

	private void logDebug(String msg) {
		if (mDebugLog) {
			Log.d(TAG, msg);
		}
	}
}
