/*
 * Runs one Google Play in-app purchase inside a transparent activity and hands the outcome back to
 * the caller through setResult. onCreate validates the intent extras and asks the game server for
 * a trade id. On status 1 it sets up IabHelper, queries the single requested SKU, consumes any
 * owned copy and launches the purchase flow, passing the trade id as developer payload. After a
 * successful purchase the item is consumed, or a subscription is sent directly, and the receipt is
 * posted to the verify URL. A copy of the receipt is first stored with
 * AldaTiaGBillingInBackGroundV3.saveData and is deleted only when the server reports success. The
 * afterPurchase flag steers the shared inventory and consume listeners between the pre-purchase
 * and post-purchase paths, and each exit goes through sendOnAldaTiaTradeGoogleFinished, which
 * finishes the activity.
 */
package com.aldatia.niceplaygb;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.aldatia.niceplayevent.AldaTiaEvent;
import com.aldatia.util.IabBroadcastReceiver;
import com.aldatia.util.IabHelper;
import com.aldatia.util.IabResult;
import com.aldatia.util.Inventory;
import com.aldatia.util.Purchase;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AldaTiaGBillingV3 extends Activity implements
		IabBroadcastReceiver.IabBroadcastListener {
	public static int GBilling_REQUEST = 101;
	/**
	 * Intent extra key for the public key. onCreate requires this key, the user id, item id, APPID
	 * and ServerID as non-null, non-empty strings, or the activity ends with ErrorCode_Params.
	 */
	public static String base64EncodedPublicKey = "base64EncodedPublicKey";
	public static String User_ID_9s = "u";

	/**
	 * The values of message and code match the literal keys that sendOnAldaTiaTradeGoogleFinished
	 * writes into the result, and Tradeid names the extra that carries the trade id on success.
	 */
	public static String ItemID = "i";
	public static String message = "message";
	public static String code = "code";
	public static String Tradeid = "Tradeid";
	public static String isTW = "isTW";

	/**
	 * These names serve both as intent extra keys and as the keys for the optional order, server
	 * and role fields in the create-trade request bundle.
	 */
	public static String Order = "GameOrder";
	public static String Server = "ServerID";
	public static String Role = "RoleID";
	public static String APPID = "APPID";
	/**
	 * Boolean extra read in onCreate; it defaults to false when absent and is passed to
	 * NPGBLog.SetDebugMode.
	 */
	public static String DebugMode = "debugmode";

	/***
	 * ErrorCode
	 */
	private static int ErrorCode_Params = -10;
	/**
	 * Each value is passed to setResult as the result code. Only ErrorCode_Success (1) makes
	 * sendOnAldaTiaTradeGoogleFinished attach the request extras and the trade id.
	 */
	private static int ErrorCode_9sServerCreateTrade = -2;
	private static int ErrorCode_9sServerVerify = -3;
	private static int ErrorCode_GooglePurchaseVerify = -4;
	private static int ErrorCode_GooglePurchaseDisable = -5;

	private static int ErrorCode_GoogleServer = -1;
	private static int ErrorCode_NotGooglePlayer = -11;
	private static int ErrorCode_Success = 1;

	private NPGBCustomProgressDialogV3 customProgressDialog;

	/**
	 * Sent as the message of the debug log that follows a successful trade creation.
	 */
	private static final String SDK_VERSION = "aldatia_googlebillingV3_V0.1.8";
	/**
	 * Both package names are matched by CheckGooglePlayAppInstalled; finding either one counts as
	 * the store being present.
	 */
	private static final String GooglePlayStorePackageNameOld = "com.google.market";
	private static final String GooglePlayStorePackageNameNew = "com.android.vending";
	/**
	 * Public key handed to IabHelper in PayAppBill. AldaTiaBuyItem sets it; the local variable of
	 * the same name in onCreate does not.
	 */
	String base64 = "";
	private String mItemId;
	private String mUserId;
	/**
	 * Trade id returned by the create call. It becomes the developer payload, the tradeid field of
	 * each receipt, and the key passed to deleteVerifyFinishData after verification succeeds.
	 */
	private String mTradeid;
	private IabHelper mHelper;
	private String TAG = "NicePlayGBillingV3";
	/**
	 * Starts false. It becomes true once a purchase of mItemId succeeds, so the consume listener
	 * verifies the receipt instead of relaunching the purchase, and the inventory listener stops
	 * launching purchases.
	 */
	private boolean afterPurchase = false;
	private boolean isTaiwan;

	/**
	 * Request code for both purchase flows; onActivityResult passes results with it to mHelper.
	 */
	int RC_REQUEST = 10001;

	IabBroadcastReceiver mBroadcastReceiver;

	/**
	 * The complete incoming extras, returned under "Data" only when the outcome is success.
	 */
	private Bundle mRequestExtras = null;
	/**
	 * Filled in onCreate from string resources, with English fallbacks when a lookup returns
	 * empty.
	 */
	private String loading = "";
	private String loadingchecknetwork = "";
	private String paymentforbidden = "";
	/**
	 * Created only after the extras pass validation, and every logEvent call comes later on that
	 * path.
	 */
	private AldaTiaEvent logger = null;

	/**
	 * Called by the IabBroadcastReceiver that PayAppBill registers. It reruns the shared inventory
	 * listener, which then consumes, launches or does nothing depending on afterPurchase.
	 */
	@Override
	public void receivedBroadcast() {
		// Received a broadcast notification that the inventory of items has
		// changed
		Log.d(TAG, "Received broadcast notification. Querying inventory.");
		try {
			mHelper.queryInventoryAsync(mGotInventoryListener);
		} catch (IabHelper.IabAsyncInProgressException e) {
			Log.d(TAG,
					"Error querying inventory. Another async operation in progress.");
		}
	}

	/**
	 * Empty override with no super call, so nothing is written into outState.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

	/**
	 * Walks every package returned with GET_UNINSTALLED_PACKAGES and returns true on the first one
	 * that matches either store package name.
	 */
	private boolean CheckGooglePlayAppInstalled() {
		List<PackageInfo> packages = getApplication().getPackageManager()
				.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);

		for (PackageInfo packageInfo : packages) {
			if (packageInfo.packageName.equals(GooglePlayStorePackageNameOld)
					|| packageInfo.packageName
							.equals(GooglePlayStorePackageNameNew))
				return true;
		}
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The intent must carry extras, because getExtras() is dereferenced here without a null
		// check.
		super.onCreate(savedInstanceState);

		// check owned items
		NPGBAIDLHelper nPGBAIDLHelper = new NPGBAIDLHelper(this);
		// Runs before any extra is validated, so it happens even when the activity exits with a
		// parameter error.
		nPGBAIDLHelper.checkOwnedItem();

		boolean debugmode = getIntent().getExtras()
				.getBoolean(DebugMode, false);
		NPGBLog.SetDebugMode(debugmode);
		NPGBLog.i("AldaTiaGBillingV3 20161220");
		// The transparent layout is set before any checks, so an early finish shows nothing.
		SetUi();

		String base64 = getIntent().getExtras().getString(
				base64EncodedPublicKey);
		String User_Id = getIntent().getExtras().getString(User_ID_9s);
		String Item_ID = getIntent().getExtras().getString(ItemID);

		String Order_str = getIntent().getExtras().getString(Order);
		String Server_str = getIntent().getExtras().getString(Server);
		String Role_str = getIntent().getExtras().getString(Role);
		String domain = getIntent().getExtras().getString("domain");

		String Appid = getIntent().getExtras().getString(APPID);
		mRequestExtras = getIntent().getExtras();

		// Add GooglePlayApp check
		if (!CheckGooglePlayAppInstalled()) {
			sendOnAldaTiaTradeGoogleFinished(
					ErrorCode_Params, "Google Play App Not Installed");
			return;
		}

		// Null values are rejected first, then empty strings. Role, order and domain are optional
		// and may be null.
		if (base64 == null || User_Id == null || Item_ID == null
				|| Appid == null || Server_str == null) {
			sendOnAldaTiaTradeGoogleFinished(ErrorCode_Params, "Insert value wrong");
		} else if (base64.compareTo("") == 0 || User_Id.compareTo("") == 0
				|| Item_ID.compareTo("") == 0 || Appid.compareTo("") == 0
				|| Server_str.compareTo("") == 0) {
			sendOnAldaTiaTradeGoogleFinished(ErrorCode_Params, "Insert value wrong");
		} else {
			NPGBLog.i("base64 = " + base64);
			NPGBLog.i("User_Id = " + User_Id);
			NPGBLog.i("Item_ID = " + Item_ID);
			NPGBLog.i("Appid = " + Appid);

			// set url
			SetDomain(domain);

			logger = new AldaTiaEvent(this);
			// User id, item id and app id are trimmed; the key, role, server and order are passed
			// as given.
			AldaTiaBuyItem(base64, User_Id.trim(), Item_ID.trim(), Role_str,
					Server_str, Order_str, Appid.trim());
			ShowProgressbar();
			// These lookups run after the create-trade task has started, but before its
			// onPostExecute can run on the main thread. As a result, paymentforbidden and loading
			// are already set when they are shown.
			loadingchecknetwork = NPGBToolsV3
					.getStringByName(this, "loadingchecknetwork");
			loading = NPGBToolsV3.getStringByName(this, "loading");
			paymentforbidden = NPGBToolsV3.getStringByName(this,
					"paymentforbidden");
			if (loadingchecknetwork.compareTo("") == 0) {
				loadingchecknetwork = "Connecting, please ensure your internet connection is working";
			}
			if (loading.compareTo("") == 0) {
				loading = "Connecting to server";
			}
			if (paymentforbidden.compareTo("") == 0) {
				paymentforbidden = "Your Google payment has been suspended";
			}
		}
	}

	/**
	 * Rewrites the static URLs, so the change lasts for later instances in the same process. For a
	 * domain D, TradeInfoUrl becomes D + "/IAP/MobileCreate" and VerifyReceiptUrl becomes D +
	 * "/IAP/MobileReceipt".
	 */
	private void SetDomain(String domain) {
		if (domain == null) {
			return;
		}
		if (domain.compareTo("") != 0) {
			NPGBServerUtilitiesV3.TradeInfoUrl = domain + "/IAP/MobileCreate";
			NPGBServerUtilitiesV3.VerifyReceiptUrl = domain
					+ "/IAP/MobileReceipt";
		}
	}

	/**
	 * Creates the dialog once and reuses it, as verifyReceipt also does. Any failure to show it is
	 * only logged and does not stop the flow.
	 */
	private void ShowProgressbar() {
		try {
			String payingprogress = NPGBToolsV3.getStringByName(this,
					"payingprogressmsg");
			if (payingprogress.compareTo("") == 0) {
				payingprogress = "Processing payment";
			}
			if (customProgressDialog == null) {
				customProgressDialog = NPGBCustomProgressDialogV3
						.createDialog(this);
			}
			customProgressDialog.setMessage(payingprogress);
			customProgressDialog.show();
		} catch (Exception e) {
			Log.e("AldaTiaGB", "Can't show progress bar \n" + e.toString());
		}
	}

	private void AldaTiaBuyItem(
			final String base64EncodedPublicKey2, final String UserId,
			final String ItemID, final String Roleid, final String Serverid,
			final String Orderid, final String appid) {
		// Resets afterPurchase so the inventory listener will launch a purchase for this item.
		mItemId = ItemID;
		mUserId = UserId;
		base64 = base64EncodedPublicKey2;
		afterPurchase = false;

		// A false result has already finished the activity with ErrorCode_Params.
		if (CheckAllItemsAvailable()) {
			Bundle b = new Bundle();

			b.putString("GameUID", mUserId);
			b.putString("ItemID", mItemId);
			b.putString("OSType", "1");
			b.putString("BillingType", "GOOGLE");
			String encodebase64;
			try {
				// URLEncoder turns spaces into "+" and a literal "+" into "%2B", so the replace
				// only rewrites encoded spaces. For example, "a b+c" becomes "a+b%2Bc" and then
				// "a%20b%2Bc".
				encodebase64 = URLEncoder.encode(base64, "utf-8");
				NPGBLog.d("encodebase64 is " + encodebase64);
				encodebase64 = encodebase64.replace("+", "%20");
				NPGBLog.d("replace plus encodebase64 is " + encodebase64);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				sendOnAldaTiaTradeGoogleFinished(ErrorCode_Params, "Encoding error");
				return;
			}
			b.putString("Key", encodebase64);
			b.putString("PackageName", getPackageName());
			b.putString("AppID", appid);
			// The same DBVersion value is sent with every receipt bundle.
			b.putString("DBVersion", "3");

			// The optional fields are added only when present, under the same key strings as the
			// intent extras.
			if (Roleid != null) {
				b.putString(Role, Roleid);
			}

			if (Serverid != null) {
				b.putString(Server, Serverid);
			}

			if (Orderid != null) {
				b.putString(Order, Orderid);
			}

			NPGBLog.i("bundle " + b.toString());

			// Asynchronous; nothing after this call waits for the trade id.
			tradeInfoCreateInNP(b);
		}
	}

	/**
	 * Fills the window with an empty, padding-free, transparent RelativeLayout, so only the
	 * dialogs and the billing UI are visible.
	 */
	private void SetUi() {
		RelativeLayout.LayoutParams param_base;
		RelativeLayout layout_base = new RelativeLayout(this);

		param_base = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		layout_base.setPadding(0, 0, 0, 0);
		layout_base.setBackgroundColor(Color.TRANSPARENT);
		layout_base.setLayoutParams(param_base);
		setContentView(layout_base);
	}

	private void tradeInfoCreateInNP(final Bundle b) {
		new AsyncTask<Void, Void, JSONObject>() {

			@Override
			protected JSONObject doInBackground(Void... params) {
				NPGBLog.i("TRY starting get trade info");

				// Runs the HTTP call off the main thread; a null result means no usable response.
				return NPGBServerUtilitiesV3.getTradeInfoWithGet(
						AldaTiaGBillingV3.this, b,
						NPGBServerUtilitiesV3.TradeInfoUrl);
			}

			@Override
			protected void onPostExecute(JSONObject jObj) {
				super.onPostExecute(jObj);
				if (jObj == null) {
					AldaTiaCreateTradeFailShowDialog(
							ErrorCode_9sServerCreateTrade,
							"create trade id from server failed no message");
					return;
				}

				int resultCode = -15;
				try {

					NPGBLog.d("jOBj is " + jObj.toString());

					// Status -414 finishes at once with ErrorCode_NotGooglePlayer. Status -137
					// shows the payment-forbidden dialog. Any other status goes on to read
					// TradeID.
					resultCode = jObj.getInt("Status");
					if (resultCode == -414) {
						sendOnAldaTiaTradeGoogleFinished(
								ErrorCode_NotGooglePlayer,
								"Google Play Not Logined");
					} else if (resultCode == -137) {
						AldaTiaCreateTradeFailShowDialog(
								ErrorCode_GooglePurchaseDisable,
								paymentforbidden);

					} else {
						// TradeID is read before the status check. A non-1 response without
						// TradeID therefore lands in the JSONException branch, which reports the
						// exception text rather than the status code.
						mTradeid = jObj.getString("TradeID");
						String npUID = getNPUid(AldaTiaGBillingV3.this, true);
						NPGBLog.d("npUID = " + npUID);
						Bundle parameters = new Bundle();
						parameters.putString("UID", npUID);
						parameters.putString("9spaymentid", mTradeid);
						logger.logEvent("EventBilling", parameters);

						NPGBLog.d("tradeInfoCreateInNP" + " code = "
								+ resultCode + "tradeid is " + mTradeid);
						if (resultCode != 1) {                // create failed
							AldaTiaCreateTradeFailShowDialog(
									ErrorCode_9sServerCreateTrade,
									"create trade id from server failed ("
											+ resultCode + ")");
						} else {
							// Billing setup starts only after a trade id with status 1 exists, so
							// mTradeid is set before any purchase is launched.
							PayAppBill();
							sendDebugLogToServer("onCreate", "", "Log",
									SDK_VERSION);
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
					AldaTiaCreateTradeFailShowDialog(
							ErrorCode_9sServerCreateTrade,
							"create trade id from server failed : " + e.toString());
					return;
				}

			}
		}.execute(null, null, null);

	}

	/**
	 * Used for both the setup query and broadcast queries, and reads mItemId and afterPurchase
	 * from the activity.
	 */
	private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result,
		                                     Inventory inventory) {
			NPGBLog.d("Query inventory finished.");
			if (mHelper == null) {
				NPGBLog.e("helper is null");
				sendOnAldaTiaTradeGoogleFinished(
						ErrorCode_GoogleServer, "helper is null");
			} else if (result.isFailure()) {
				NPGBLog.e("Failed to query inventory: " + result);
				sendOnAldaTiaTradeGoogleFinished(
						ErrorCode_GoogleServer, "Failed to query inventory: "
								+ result);
			} else {
				// An owned, non-subscription item is consumed first

				Purchase gasPurchase = inventory.getPurchase(mItemId);
				Log.d(TAG, "getPurchase = " + gasPurchase);

				// An owned non-subscription copy is consumed first. The consume listener then
				// either launches the purchase or verifies the receipt, depending on
				// afterPurchase.
				if (gasPurchase != null
						&& verifyDeveloperPayload(gasPurchase)
						&& !gasPurchase.getItemType().equals("subs")) {
					NPGBLog.d("We have gas. Consuming it.");
					try {
						mHelper.consumeAsync(inventory.getPurchase(mItemId),
								mConsumeFinishedListener);
					} catch (IabHelper.IabAsyncInProgressException e) {
						sendOnAldaTiaTradeGoogleFinished(ErrorCode_GoogleServer,
								"Error consuming gas. Another async operation in progress");
						e.printStackTrace();
					}

				} else {
					NPGBLog.d("gasPurchase == NULL or verifyDeveloperPayload(gasPurchase) is false");
					// After a purchase has completed, a query that finds nothing to consume does
					// nothing.
					if (!afterPurchase) {
						if (customProgressDialog != null) {
							customProgressDialog.dismiss();
						}

						// Falls back to an empty payload if no trade id was stored.
						String payload = "";
						if (mTradeid != null) {
							payload = mTradeid;
						}
						try {
							String type = "inapp";
							// The type defaults to "inapp" when SKU details or their type are
							// missing. Only "inapp" and "subs" launch a flow; any other type ends
							// with ErrorCode_GoogleServer.
							if (null != inventory.getSkuDetails(mItemId) && null != inventory.getSkuDetails(mItemId).getType()) {
								type = inventory.getSkuDetails(mItemId).getType();
							}
							if (type.equals("inapp")) {
								mHelper.launchPurchaseFlow(AldaTiaGBillingV3.this,
										mItemId, RC_REQUEST,
										mPurchaseFinishedListener, payload);
							} else if (type.equals("subs")) {
								mHelper.launchSubscriptionPurchaseFlow(AldaTiaGBillingV3.this, mItemId, RC_REQUEST,
										mPurchaseFinishedListener, payload);
							} else {
								sendOnAldaTiaTradeGoogleFinished(ErrorCode_GoogleServer,
										"get Billing Data : get Type error, type = " + type);
							}

						} catch (IabHelper.IabAsyncInProgressException e) {
							e.printStackTrace();
							sendOnAldaTiaTradeGoogleFinished(
									ErrorCode_GoogleServer,
									"get Billing Data : Fail");
							return;
						}
					}

					NPGBLog.d("Initial inventory query finished; enabling main UI.");
				}
			}
		}
	};

	private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result,
		                                  Purchase purchase) {
			NPGBLog.d("Purchase finished: " + result + ", purchase: "
					+ purchase);
			sendDebugLogToServer("OnIabPurchaseFinishedListener", mTradeid,
					"Log", "PurchaseFinished start");
			// A successful purchase is stored through saveData before the helper and payload
			// checks, so a record exists even if verification never runs.
			if (result.isSuccess()) {
				if (mTradeid == null) {
					NPGBLog.e("Trade id is null");
					sendDebugLogToServer("verifyReceipt", mTradeid, "Log",
							"Trade id is null");
				} else {
					Bundle b = new Bundle();
					b.putString("tradeid", mTradeid);
					b.putString("billingorder", purchase.getOrderId());
					b.putString("ordernote", purchase.getOriginalJson());
					b.putString("receipt", purchase.getSignature());
					b.putString("BillingType", "GOOGLE");
					b.putString("DBVersion", "3");
					try {
						// Stores the verify URL and the same fields that verifyReceipt sends,
						// converted with BundletoJson.
						AldaTiaGBillingInBackGroundV3.saveData(getApplicationContext(),
								NPGBServerUtilitiesV3.VerifyReceiptUrl,
								AldaTiaGBillingInBackGroundV3.BundletoJson(b));
					} catch (Exception e) {
						sendDebugLogToServer("OnIabPurchaseFinishedListener", mTradeid, "Exception", e.toString());
					}
				}
			}

			// The checks run in order: helper disposed, then purchase failure, then payload, then
			// success.
			if (mHelper == null) {
				NPGBLog.e("helper is null");
				sendOnAldaTiaTradeGoogleFinished(ErrorCode_GoogleServer, "helper is null");
				sendDebugLogToServer("OnIabPurchaseFinishedListener", mTradeid, "Log", "helper is null");
			} else if (result.isFailure()) {
				NPGBAIDLHelper nPGBAIDLHelper = new NPGBAIDLHelper(AldaTiaGBillingV3.this);
				nPGBAIDLHelper.checkOwnedItem();
				NPGBLog.e("Error purchasing: " + result);
				sendOnAldaTiaTradeGoogleFinished(ErrorCode_GoogleServer, "Error purchasing: " + result);
				sendDebugLogToServer("OnIabPurchaseFinishedListener", mTradeid, "Log", "Error purchasing: " + result);
			} else if (!verifyDeveloperPayload(purchase)) {
				NPGBLog.e("Error purchasing. Authenticity verification failed.");
				sendOnAldaTiaTradeGoogleFinished(ErrorCode_GoogleServer, "Error purchasing. Authenticity verification failed.");
			} else {
				NPGBLog.d("Purchase successful.");
				String npUID = getNPUid(AldaTiaGBillingV3.this, true);
				Bundle parameters = new Bundle();
				parameters.putString("UID", npUID);
				parameters.putString("9spaymentid", mTradeid);
				logger.logEvent("EventBillingServerBack", parameters);

				// Only a purchase of the requested SKU moves on. Any other SKU produces only a
				// debug log.
				if (purchase.getSku().equals(mItemId)) {
					NPGBLog.d("Purchase is gas. Starting gas consumption. purchase.getSku() = "
							+ purchase.getSku());
					// Set before consuming, so the consume listener takes the verify branch.
					afterPurchase = true;

					try {

						// Subscriptions are not consumed and go straight to receipt verification.
						if (purchase.getItemType().equals("subs")) {
							verifyReceipt(purchase);
						} else {
							mHelper.consumeAsync(purchase,
									mConsumeFinishedListener);
						}
					} catch (IabHelper.IabAsyncInProgressException e) {
						e.printStackTrace();
					}
				} else {
					sendDebugLogToServer("OnIabPurchaseFinishedListener", mTradeid, "Log", "Purchase successful but !purchase.getSku().equals(mItemId)");
				}

			}
		}
	};

	/**
	 * Handles two cases, told apart by afterPurchase. Before a purchase, it follows the
	 * consumption of an already owned copy; after a purchase, it follows the consumption of the
	 * new one.
	 */
	private IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		@Override
		public void onConsumeFinished(Purchase purchase,
		                              IabResult result) {
			NPGBLog.d("Consumption finished. Purchase: " + purchase
					+ ", result: " + result);
			sendDebugLogToServer("OnConsumeFinishedListener", mTradeid, "Log", "ConsumeFinished start");
			// if we were disposed of in the meantime, quit.
			if (mHelper == null) {
				NPGBLog.e("if we were disposed of in the meantime, quit.");
				sendDebugLogToServer("OnConsumeFinishedListener", mTradeid, "Log", "mHelper == null");
				return;
			}

			if (result.isSuccess()) {
				NPGBLog.d("Consumption successful. Provisioning.");

				if (!afterPurchase) {
					if (customProgressDialog != null) {
						customProgressDialog.dismiss();
					}
					String payload = "";
					if (mTradeid != null) {
						payload = mTradeid;
					}
					try {
						// This path always uses the "inapp" flow, because only non-subscription
						// purchases are consumed before buying.
						mHelper.launchPurchaseFlow(AldaTiaGBillingV3.this,
								mItemId, RC_REQUEST,
								mPurchaseFinishedListener, payload);

					} catch (IabHelper.IabAsyncInProgressException e) {
						sendDebugLogToServer("OnConsumeFinishedListener", mTradeid, "Exception", e.toString());
						e.printStackTrace();
					}

				} else {
					// The consumed purchase object is the one verified, so its order id and
					// signature go to the server.
					verifyReceipt(purchase);
				}
			} else {
				sendDebugLogToServer("OnConsumeFinishedListener", mTradeid, "Log", "Error while consuming: " + result);
				NPGBLog.e("Error while consuming: " + result);
				sendOnAldaTiaTradeGoogleFinished(ErrorCode_GoogleServer, "Error while consuming: " + result);
			}

			NPGBLog.d("End consumption flow.");
		}
	};

	private void PayAppBill() {
		NPGBLog.d("Creating IAB helper.");
		// Also guards against the activity having been finished by an earlier error.
		if (CheckAllItemsAvailable()) {
			mHelper = new IabHelper(this, base64);

			mHelper.enableDebugLogging(true);

			NPGBLog.d("Starting setup.");
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				@Override
				public void onIabSetupFinished(IabResult result) {
					NPGBLog.d("Setup finished.");

					if (!result.isSuccess()) {
						NPGBLog.e("Problem setting up in-app billing: " + result);
						sendOnAldaTiaTradeGoogleFinished(ErrorCode_GoogleServer, "Problem setting up in-app billing: " + result);
						return;
					}

					// Have we been disposed of in the meantime? If so, quit.
					if (mHelper == null) {
						return;
					}
					// Register for broadcasts about updated purchases once the helper is set up.
					mBroadcastReceiver = new IabBroadcastReceiver(AldaTiaGBillingV3.this);
					IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
					registerReceiver(mBroadcastReceiver, broadcastFilter);

					// IAB is fully set up. Now, let's get an inventory of stuff we own.
					Log.d(TAG, "Setup successful. Querying inventory.");
					try {
						List<String> skuList = new ArrayList<String>();
						skuList.add(mItemId);
						// Asks for SKU details by passing the same single-item list for both
						// in-app items and subscriptions, so the inventory listener can read the
						// item's type.
						mHelper.queryInventoryAsync(true, skuList, skuList, mGotInventoryListener);
					} catch (IabHelper.IabAsyncInProgressException e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * Verifies the developer payload of a purchase.
	 * The payload is not checked; every purchase is accepted.
	 */
	private static boolean verifyDeveloperPayload(Purchase p) {
		p.getDeveloperPayload();

		return true;
	}

	private void verifyReceipt(final Purchase purchase) {
		sendDebugLogToServer("verifyReceipt", mTradeid, "Log", "verifyReceipt start");
		final Bundle b = new Bundle();
		// Without a trade id the server cannot match the receipt, so the activity ends with
		// ErrorCode_9sServerVerify.
		if (mTradeid == null) {
			NPGBLog.e("Trade id is null");
			sendDebugLogToServer("verifyReceipt", mTradeid, "Log", "Trade id is null");
			sendOnAldaTiaTradeGoogleFinished(ErrorCode_9sServerVerify, "Trade id is null");
		} else {
			NPGBLog.d("Trade id is " + mTradeid);
			b.putString("tradeid", mTradeid);
			b.putString("billingorder", purchase.getOrderId());
			b.putString("ordernote", purchase.getOriginalJson());
			b.putString("receipt", purchase.getSignature());
			b.putString("BillingType", "GOOGLE");
			b.putString("DBVersion", "3");

			String npUID = getNPUid(this, true);
			Bundle parameters = new Bundle();
			parameters.putString("UID", npUID);
			parameters.putString("PaymentInfo", purchase.getOriginalJson());
			logger.logEvent("EventBillingSendParseInfo", parameters);
			// The request runs asynchronously; the dialog shown below is dismissed in its
			// onPostExecute.
			verifyReceiptToServer(b);

			try {
				if (customProgressDialog == null) {
					customProgressDialog = NPGBCustomProgressDialogV3.createDialog(this);
				}
				// Cannot be cancelled, so the user waits for the server reply.
				customProgressDialog.setCancelable(false);
				customProgressDialog.setMessage(loading);
				customProgressDialog.show();
			} catch (Exception e) {

			}
		}

	}

	/**
	 * Reads the JSON array stored under "niceplaykeyjson" in the "GoogleBilling" preferences and
	 * returns jobj.tradeid at the given index. A missing or empty value, an index out of range, or
	 * malformed JSON each yield "".
	 */
	private String getBackgroundDataTradeID(int index) {
		String tradeid = "";
		SharedPreferences settings;
		settings = getApplicationContext().getSharedPreferences("GoogleBilling",
				android.content.Context.MODE_PRIVATE);
		if (settings.contains("niceplaykeyjson")) {
			if (settings.getString("niceplaykeyjson", "").compareTo("") != 0) {
				try {
					JSONArray jsonArray = new JSONArray(
							settings.getString("niceplaykeyjson", ""));
					tradeid = ((JSONObject) jsonArray.get(index))
							.getJSONObject("jobj").getString("tradeid");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		return tradeid;

	}

	/**
	 * Status 1 or -410 counts as success: the stored record for mTradeid is deleted and the result
	 * is 1 "ok". Any other status ends with ErrorCode_9sServerVerify and keeps the record.
	 */
	private void verifyReceiptToServer(final Bundle b) {
		new AsyncTask<Void, Void, JSONObject>() {

			@Override
			protected JSONObject doInBackground(Void... params) {
				JSONObject jObj = null;

				jObj = NPGBServerUtilitiesV3.getTradeInfoWithGet(
						AldaTiaGBillingV3.this, b,
						NPGBServerUtilitiesV3.VerifyReceiptUrl);

				return jObj;
			}

			@Override
			protected void onPostExecute(JSONObject jObj) {
				super.onPostExecute(jObj);
				if (jObj != null) {
					NPGBLog.d("msg1:" + jObj.toString());
					try {
						int code = jObj.getInt("Status");
						if (customProgressDialog != null) {
							customProgressDialog.dismiss();
						}
						// For example, a status of 0 takes the error branch, while a status of
						// -410 is treated the same as 1.
						if ((code != 1) && (code != -410)) {
							NPGBLog.d("VerifyReceiptError: " + code);
							sendOnAldaTiaTradeGoogleFinished(
									ErrorCode_9sServerVerify,
									"VerifyReceiptError: " + code);

							// The debug key is the whole receipt as JSON, falling back to the
							// trade id if conversion fails.
							String mKey;
							try {
								mKey = AldaTiaGBillingInBackGroundV3
										.BundletoJson(b).toString();
							} catch (JSONException e) {
								mKey = b.getString("tradeid");
							}
							sendDebugLogToServer("verifyReceiptToServer", mKey,
									"Log", "VerifyReceiptError : " + code);
						} else {
							NPGBLog.d("VerifyReceipt success");
							AldaTiaGBillingInBackGroundV3.deleteVerifyFinishData(getApplicationContext(), mTradeid);
							sendOnAldaTiaTradeGoogleFinished(
									ErrorCode_Success, "ok");
							sendDebugLogToServer("verifyReceiptToServer",
									mTradeid, "Log",
									"VerifyReceipt success");
						}
					} catch (Exception e) {
						if (customProgressDialog != null) {
							customProgressDialog.dismiss();
						}
						String mKey;
						try {
							mKey = AldaTiaGBillingInBackGroundV3
									.BundletoJson(b).toString();
						} catch (JSONException e1) {
							mKey = b.getString("tradeid");
						}
						sendDebugLogToServer("verifyReceiptToServer", mKey, "Exception", e.toString());
						sendOnAldaTiaTradeGoogleFinished(ErrorCode_Success, "resending recepit in background");
					}
				} else {
					NPGBLog.i("verifyReceiptToServer jObj == null");
					if (customProgressDialog != null) {
						customProgressDialog.dismiss();
					}
					String mKey;
					try {
						mKey = AldaTiaGBillingInBackGroundV3
								.BundletoJson(b).toString();
					} catch (JSONException e) {
						mKey = b.getString("tradeid");
					}
					sendDebugLogToServer("verifyReceiptToServer", mKey, "Log", "callback json is null");
					sendOnAldaTiaTradeGoogleFinished(ErrorCode_Success, "resending recepit in background");
				}
			}

		}.execute(null, null, null);
	}

	/**
	 * Fire-and-forget: the task returns null and its result is ignored, so a failed log never
	 * affects the purchase flow.
	 */
	public static void sendDebugLogToServer(final String functionname,
	                                        final String key1, final String status, final String message) {
		new AsyncTask<Void, Void, JSONObject>() {

			@Override
			protected JSONObject doInBackground(Void... params) {

				NPGBServerUtilitiesV3.sendDebugLog(functionname, key1, status,
						message);
				return null;
			}

			@Override
			protected void onPostExecute(JSONObject jObj) {
				super.onPostExecute(jObj);

			}
		}.execute(null, null, null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		NPGBLog.d("onActivityResult(" + requestCode + "," + resultCode + "," + data);

		// Pass on the activity result to the helper for handling
		if (mHelper != null) {
			// Results reach mHelper only after it has been created; before that, super is not
			// called either.
			if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
				// not handled by the helper
				super.onActivityResult(requestCode, resultCode, data);
			} else {
				NPGBLog.d("onActivityResult handled by IABUtil.");
			}
		}
	}

	// Dispose of the helper when destroyed
	@Override
	protected void onDestroy() {
		super.onDestroy();

		NPGBLog.d("Destroying helper.");
		if (customProgressDialog != null) {
			customProgressDialog.dismiss();
			customProgressDialog = null;
		}

		if (mBroadcastReceiver != null) {
			unregisterReceiver(mBroadcastReceiver);
		}
		if (mHelper != null) {
			try {
				mHelper.dispose();
			} catch (IabHelper.IabAsyncInProgressException e) {
				e.printStackTrace();
			}
			mHelper = null;
		}

	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	/**
	 * Shows a dialog that cannot be cancelled; the result is delivered only when the user presses
	 * confirm.
	 */
	private void AldaTiaCreateTradeFailShowDialog(final int code,
	                                               final String message) {
		NPGBCustomDialogV3 customDialog = new NPGBCustomDialogV3(this);
		customDialog.setCancelable(false);
		customDialog.setMessage(message);
		customDialog.setCustomDialogConfirmListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendOnAldaTiaTradeGoogleFinished(code, message);
			}
		});
		customDialog.show();
	}

	/**
	 * Reuses the launching intent to carry code and message. The code itself is the activity
	 * result code, and ErrorCode_GoogleServer (-1) equals RESULT_OK, so the "code" extra is what
	 * tells the outcomes apart.
	 */
	private void sendOnAldaTiaTradeGoogleFinished(final int code, String message) {
		Intent intent = getIntent();
		Bundle b = new Bundle();

		NPGBLog.i("seted code and message " + code + "  " + message);
		b.putInt("code", code);
		b.putString("message", message);
		if (code == 1) {
			b.putBundle("Data", mRequestExtras);
			b.putString(Tradeid, mTradeid);
		}
		intent.putExtras(b);
		setResult(code, intent);
		// Clearing these makes any later CheckAllItemsAvailable call fail.
		mItemId = null;
		mUserId = null;
		this.finish();
	}

	/**
	 * Used by AldaTiaBuyItem and PayAppBill. When it returns false, the activity has already been
	 * finished.
	 */
	private boolean CheckAllItemsAvailable() {
		if (mItemId == null || mUserId == null || base64 == null) {
			sendOnAldaTiaTradeGoogleFinished(ErrorCode_Params, "Insert value wrong");
			return false;
		}
		return true;
	}

	/**
	 * Reads "NPUID" from the "DATA" preferences and, when isDecrypt is true, decrypts it with
	 * OPENID_KEY. Any exception is logged and leaves the result as "".
	 */
	private String getNPUid(Activity act, boolean isDecrypt) {
		String denpuid = "";
		SharedPreferences settings;
		settings = act.getSharedPreferences("DATA",
				Activity.MODE_PRIVATE);
		if (isDecrypt) {
			try {
				denpuid = decrypt(settings.getString("NPUID", ""), OPENID_KEY);
			} catch (Exception e) {
				Log.d("GPGameLog", e.toString());
			}
		} else {
			denpuid = settings.getString("NPUID", "");
		}
		return denpuid;
	}

	private final String DATA = "DATA";
	private final String NPUID = "NPUID";
	private final String OPENID_KEY = "YOUR_OPENID_KEY";

	private final String characterEncoding = "UTF-8";
	private final String cipherTransformation = "AES/CBC/PKCS5Padding";
	private final String aesEncryptionAlgorithm = "AES";

	/**
	 * Copies the key's UTF-8 bytes into a 16-byte array, giving an AES-128 key. A 5-byte key
	 * becomes those 5 bytes followed by 11 zeros, and a 20-byte key keeps only its first 16 bytes.
	 */
	private byte[] getKeyBytes(final String key) throws UnsupportedEncodingException {
		byte[] keyBytes = new byte[16];
		final byte[] parameterKeyBytes = key.getBytes(characterEncoding);
		System.arraycopy(parameterKeyBytes, 0, keyBytes, 0, Math.min(parameterKeyBytes.length, keyBytes.length));
		return keyBytes;
	}

	/**
	 * Decodes the text with Base64 flag 0 (DEFAULT), then decrypts it with AES/CBC/PKCS5Padding,
	 * using the same 16 derived bytes as both key and IV. The plaintext is read back as UTF-8.
	 */
	private String decrypt(final String encryptedText, final String key) throws Exception {
		byte[] cipheredBytes = Base64.decode(encryptedText, 0);
		final byte[] keyBytes = getKeyBytes(key);
		final Cipher cipher = Cipher.getInstance(cipherTransformation);
		final SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, aesEncryptionAlgorithm);
		final IvParameterSpec ivParameterSpec = new IvParameterSpec(keyBytes);
		cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
		cipheredBytes = cipher.doFinal(cipheredBytes);
		return new String(cipheredBytes, characterEncoding);
	}
}
