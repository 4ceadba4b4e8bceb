/*
 * Works directly with the Play Store billing service over its AIDL interface to start a purchase
 * or to settle purchases the user already owns. Each public entry point binds to the service, and
 * onServiceConnected chooses the next step from the isBuyItem flag after a billing support check.
 * For owned items, each purchase is posted to a server, the code waits for the reply, and the
 * purchase is consumed only if the server answers code 1. Each path that runs after the connection
 * unbinds the service at its end, so every request makes a fresh bind. The service proxy is held
 * in a static field, so all instances share it.
 */
package com.aldatia.niceplaygb;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.aldatia.serverutil.HttpPostAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NPGBAIDLHelper {

    private Activity activity;
    private boolean isBuyItem = false;

    private String sku;
    private String payload;

    /**
     * Version of the billing API passed to every service call below.
     */
    private final int GOOGLE_BILLING_API_VERSION = 3;

    //GoogleConsumeApi Input Element
    private final String IN_APP_TYPE = "inapp";

    //GoogleConsumeApi Output Element
    private final int BILLING_SUPPORT_OK = 0;

    /**
     * Server reply code that allows the purchase to be consumed.
     */
    private final int NINES_PURCHASE_ADD_OK = 1;

    //NinesPurchase Server URL
    public static String NINES_PURCHASE_URL = "https://api.shop.example/api/Google/Purchase";
    private final String NINES_PURCHASE_TEST_URL = "https://apitest.shop.example/api/Google/Purchase";

    //Json key
    private final String GOOGLE_IN_APP = "inapp";

    /**
     * Request code used to start the purchase screen, so the activity can match the purchase
     * result in its result callback.
     */
    public static int googleIAPRequestCode = 1001;

    /**
     * Set when the connection is made and cleared when it is lost; every billing call goes through
     * it.
     */
    private static IInAppBillingService mService;

    public NPGBAIDLHelper(Activity activity) {
        this.activity = activity;
    }


    public void checkOwnedItem() {
        bindBillingService();
    }


    /**
     * Stores the product and payload that buyItem reads once the bind has finished, then sets the
     * flag that chooses the purchase path.
     */
    public void startBuyItem(String sku , String payload){
        this.sku = sku ;
        this.payload = payload ;

        isBuyItem = true;
        bindBillingService();
    }


    private void bindBillingService() {
        // Binding to InAppBillingService. This makes it easier to use synchronous API calls.

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // Binding is asynchronous; the rest of the work runs from
        // billingServiceConnection.onServiceConnected.
        activity.bindService(serviceIntent, billingServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Compares the given class name with each running service reported by the ActivityManager.
     */
    public boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }


    /**
     * Connection to the Play Store billing service.
     */
    private ServiceConnection billingServiceConnection = new ServiceConnection() {

        private boolean isServiceConnected = false;

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Wraps the raw binder in the generated AIDL proxy so that the billing methods can be
            // called on it.
            mService = IInAppBillingService.Stub.asInterface(service);

            NPGBLog.d("MyServiceRunning : " + mService.getClass());

            NPGBLog.d("billingServiceConnection");
            isServiceConnected = true;
            // When billing is not supported, the service is unbound at once.
            if (checkBillingSupport()) {
                if(isBuyItem){
                    buyItem();
                }
                else{
                    getOwnedItem();
                }
            }
            else{
                unbindBillingService();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
            isServiceConnected = false;
        }
    };


    /**
     * Call Google API for checking supporting the Billing version.
     */
    private boolean checkBillingSupport() {
        try {
            String googleBillingPackageName = "com.android.vending";
            // The result of the package check only goes to the log and does not change the return
            // value.
            NPGBLog.d("isHavingGooglePlay : " + isHavingGooglePlay(this.activity, googleBillingPackageName));
            int isBillingSupport = mService.isBillingSupported(GOOGLE_BILLING_API_VERSION, activity.getPackageName(), IN_APP_TYPE);
            // The service returns 0 when billing API version 3 supports in-app products for this
            // package; any other code is logged and treated as not supported.
            if (isBillingSupport == BILLING_SUPPORT_OK) {
                NPGBLog.d("isBillingSupport : OK");
                return true;
            } else {
                NPGBLog.d("isBillingSupport : " + isBillingSupport);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Check whether the given package is installed on this device.
     *
     */
    protected boolean isHavingGooglePlay(Context context, String packagename) {
        // Collects the name of every installed package and checks whether the given name is among
        // them.
        List<PackageInfo> pInfo = context.getPackageManager().getInstalledPackages(0);
        List<String> pName = new ArrayList<String>();

        if (pInfo != null) {
            for (int i = 0; i < pInfo.size(); i++) {
                String pn = pInfo.get(i).packageName;
                pName.add(pn);
            }
        }

        return pName.contains(packagename);
    }

    /**
     * Call Google API for checking All items of a owned.
     */
    private void getOwnedItem() {
        try {
            // The null continuation token asks only for the first page of owned purchases.
            Bundle ownedItems = mService.getPurchases(GOOGLE_BILLING_API_VERSION, activity.getPackageName(), IN_APP_TYPE, null);
            int response = ownedItems.getInt("RESPONSE_CODE");
            if (response == 0) {
                ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

                // Each purchase is posted in turn. Any exception, such as a malformed JSON entry,
                // ends the loop, so later purchases wait for the next check.
                for (int i = 0; i < purchaseDataList.size(); ++i) {

                    String purchaseData = purchaseDataList.get(i);
                    JSONObject jsonObject = new JSONObject(purchaseData);

                    NPGBLog.d("purchaseData : " + purchaseData);

                    NPGBOwnedItem npgbOwnedItem = new NPGBOwnedItem();
                    npgbOwnedItem.setOrderId(getJsonString(jsonObject,"orderId"));
                    npgbOwnedItem.setPackageName(getJsonString(jsonObject,"packageName"));
                    npgbOwnedItem.setProductId(getJsonString(jsonObject,"productId"));
                    npgbOwnedItem.setPurchaseTime(getJsonString(jsonObject,"purchaseTime"));
                    npgbOwnedItem.setPurchaseState(getJsonString(jsonObject,"purchaseState"));
                    npgbOwnedItem.setDeveloperPayload(getJsonString(jsonObject,"developerPayload"));
                    npgbOwnedItem.setPurchaseToken(getJsonString(jsonObject,"purchaseToken"));

                    sendOwnedItemInfoToServer(npgbOwnedItem);
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch(NullPointerException e){
            e.printStackTrace();
            NPGBLog.e("IInAppBillingService not initialized");
        } catch(Exception e){
            e.printStackTrace();
        }

        // Runs after both success and failure, once every item has been sent.
        unbindBillingService();
    }

    /**
     * Returns "" instead of throwing when the key is missing or its value can't be read as a
     * string.
     */
    private String getJsonString(JSONObject jsonObject,String paramName){
        String out = "";
        try {
            out = jsonObject.getString(paramName);
        } catch (JSONException e) {
            e.printStackTrace();
            out = "";
        }

        return out;
    }

    /**
     * Send one owned item to the server and consume it when the server accepts it.
     *
     */
    private void sendOwnedItemInfoToServer(NPGBOwnedItem npgbOwnedItem) {
        Map<String, String> data = new HashMap<String, String>();
        data.put("orderId", npgbOwnedItem.getOrderId());
        data.put("packageName", npgbOwnedItem.getPackageName());
        data.put("productId", npgbOwnedItem.getProductId());
        data.put("purchaseTime", npgbOwnedItem.getPurchaseTime());
        data.put("purchaseState", npgbOwnedItem.getPurchaseState());
        data.put("developerPayload", npgbOwnedItem.getDeveloperPayload());
        data.put("purchaseToken", npgbOwnedItem.getPurchaseToken());

        HttpPostAsyncTask httpPostAsyncTask = new HttpPostAsyncTask(data, null);
        httpPostAsyncTask.execute(NINES_PURCHASE_URL);

        try {
            // Blocks until the post task completes and uses its result text.
            String result = httpPostAsyncTask.get();

            if(result!=null){
                NPGBLog.d("post result : " + result);

                // The reply must be a JSON object holding an integer "code". A reply that is not
                // valid JSON ends up in the outer catch, and the purchase is not consumed.
                JSONObject jObj = new JSONObject(result);

                if(jObj!=null){
                    try {
                        int code = jObj.getInt("code");
                        if(code ==NINES_PURCHASE_ADD_OK){
                            // Only a purchase the server has accepted is consumed, so a rejected
                            // or failed post leaves it owned and it is posted again on the next
                            // check.
                            consumeOwnedItem(npgbOwnedItem.getPurchaseToken());
                        }
                        else{
                            NPGBLog.d("Shop server error : " + code);
                        }
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }

            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Consume the specific Item.
     *
     * @param purchaseToken
     */
    private void consumeOwnedItem(String purchaseToken) {
        try {
            // The response code is only logged; a failed consume leaves the item owned.
            int response = mService.consumePurchase(GOOGLE_BILLING_API_VERSION, activity.getPackageName(), purchaseToken);
            NPGBLog.d("Consume response : " + response);
        } catch (RemoteException e) {
            NPGBLog.d("Consume error : RemoteException");
            e.printStackTrace();
        }

    }


    /**
     * According to product id, it makes a purchase order.
     */
    private void buyItem() {

        Bundle bundle;
        try {
            bundle = mService.getBuyIntent(GOOGLE_BILLING_API_VERSION, activity.getPackageName(), sku, IN_APP_TYPE, payload);
            // The BUY_INTENT PendingIntent opens the Play purchase screen; the purchase result
            // goes to the activity, not to this class.
            PendingIntent pendingIntent = bundle.getParcelable("BUY_INTENT");
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), googleIAPRequestCode, new Intent(), 0, 0, 0);

        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // The service is unbound after the purchase screen has been started, so results are not
        // handled through this connection.
        unbindBillingService();
    }

    /**
     * Unbind from the billing service.
     */
    private void unbindBillingService() {
        NPGBLog.d("billingServiceDisconnection");
        // Called once at the end of every path that follows a connection, to match the bind made
        // in bindBillingService.
        activity.unbindService(billingServiceConnection);
    }

}
