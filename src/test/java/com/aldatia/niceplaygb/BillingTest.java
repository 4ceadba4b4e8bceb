/*
 * Drives purchases and product queries through LaunchActivity and the billing activity
 * AldaTiaGBillingV3, against the store object returned by UnityHostExample.setUpDevice. Some tests
 * also point the payment and shop URLs at local HTTP servers. Each test checks the JSON that
 * reaches Unity, the activity results, log lines, owned purchases or bound services. startPurchase
 * must run before finishPurchase, because it stores the buy intent that finishPurchase passes on.
 */
package com.aldatia.niceplaygb;

import static com.aldatia.example.UnityHostExample.click;
import static com.aldatia.example.UnityHostExample.settle;
import static com.aldatia.example.UnityHostExample.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.aldatia.authclient_three.NPPlayGameSDK;
import com.aldatia.example.UnityHostExample;
import com.aldatia.sdk.android.LaunchActivity;
import com.aldatia.standin.PlayBillingService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import java.net.InetSocketAddress;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * The store returned by setUpDevice; tests change its buy response, owned purchases and
     * billing availability, and read back its purchases.
     */
    private PlayBillingService store;
    private LaunchActivity launch;
    /**
     * Written by startPurchase and read by finishPurchase, so it always belongs to the most recent
     * purchase.
     */
    private Intent buyIntent;

    @Before
    public void start() throws Exception {
        // Runs before each test; setup() takes LaunchActivity through create, start and resume.
        store = UnityHostExample.setUpDevice();
        launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
    }

    private JSONObject lastToUnity() throws Exception {
        // Each Unity message is a string array whose third entry holds the JSON payload; this
        // reads the newest one and throws if no message has been sent yet.
        return new JSONObject(UnityPlayer.messages.get(UnityPlayer.messages.size() - 1)[2]);
    }

    private ActivityController<AldaTiaGBillingV3> startPurchase() {
        // Asks LaunchActivity to buy gem_30, which starts the billing activity for a result; that
        // started intent is then used to build and set up the billing activity itself.
        launch.nsNewClient_BuyProduct("Game", "OnBuy", "gem_30", "order-1", "s1", "r1", "sample-billing-key");
        buyIntent = shadowOf(launch).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(AldaTiaGBillingV3.class, buyIntent).setup();
    }

    /** Lets the purchase activity finish and returns what LaunchActivity then sent to Unity. */
    private JSONObject finishPurchase(ActivityController<AldaTiaGBillingV3> billing) throws Exception {
        assertTrue(UnityHostExample.finishBilling(launch, buyIntent, billing));
        return lastToUnity();
    }

    private int logCount(String tag, String message) {
        return logCount(tag, message, "");
    }

    /**
     * Counts messages under the tag that begin with start and end with end; the two-argument form
     * passes an empty end, which every message ends with, so only the start is tested.
     */
    private int logCount(String tag, String start, String end) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            count += item.msg.startsWith(start) && item.msg.endsWith(end) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void purchaseCreatesATradeAndReportsTheStoresRefusal() throws Exception {
        // Without setBuyResponse the store answers the buy with response 1, so Unity gets code -1
        // with the store's result text, and exactly one billing event with a payment id starting
        // with T is logged.
        JSONObject answer = finishPurchase(startPurchase());
        assertEquals(-1, answer.getInt("code"));
        assertEquals("Error purchasing: IabResult: Unable to buy item (response: 1)", answer.getString("info"));
        assertEquals(1, logCount("AldaTiaEvent", "EventBilling 9spaymentid=T"));
        // That same event must end with the UID that sign-in saved in the account preferences.
        String uid = launch.getSharedPreferences(NPPlayGameSDK.ACCOUNT_PREFS, Context.MODE_PRIVATE).getString("uid", null);
        assertEquals(1, logCount("AldaTiaEvent", "EventBilling 9spaymentid=T", " UID=" + uid));
    }

    @Test
    public void buyBeforeSignInAnswersCodeZero() throws Exception {
        // After nsNewClient_RefreshToken the player counts as not signed in, so the buy answers
        // code 0 at once and no billing activity is started.
        launch.nsNewClient_RefreshToken();
        launch.nsNewClient_BuyProduct("Game", "OnBuy", "gem_30", "order-1", "s1", "r1", "sample-billing-key");
        assertEquals(0, lastToUnity().getInt("code"));
        assertNull(shadowOf(launch).getNextStartedActivityForResult());
    }

    /**
     * Builds the billing activity's input with every extra set except the server, which is added
     * only when it is non-null, so each check can be reached by changing one value.
     */
    private Intent checkedIntent(String server) {
        Bundle b = new Bundle();
        b.putString(AldaTiaGBillingV3.base64EncodedPublicKey, "sample-billing-key");
        b.putString(AldaTiaGBillingV3.User_ID_9s, "uid-1");
        b.putString(AldaTiaGBillingV3.ItemID, "gem_30");
        b.putString(AldaTiaGBillingV3.APPID, "sample-app-id");
        if (server != null) {
            b.putString(AldaTiaGBillingV3.Server, server);
        }
        return new Intent(launch, AldaTiaGBillingV3.class).putExtras(b);
    }

    private void assertCheckRefuses(Intent intent, String message) {
        // setup() runs the activity's start-up checks; refused input must leave it finishing with
        // result code -10 and the given message.
        Activity billing = Robolectric.buildActivity(AldaTiaGBillingV3.class, intent).setup().get();
        assertTrue(billing.isFinishing());
        assertEquals(-10, shadowOf(billing).getResultCode());
        assertEquals(message, shadowOf(billing).getResultIntent().getStringExtra("message"));
    }

    @Test
    public void billingActivityChecksItsInput() {
        assertCheckRefuses(checkedIntent(null), "Insert value wrong");
        // A missing server and an empty server are refused the same way.
        assertCheckRefuses(checkedIntent(""), "Insert value wrong");
        // The Play Store package is removed only here, so the first two cases fail on their input,
        // and this one, with a valid server, fails only on the missing store app.
        shadowOf(launch.getPackageManager()).removePackage("com.android.vending");
        assertCheckRefuses(checkedIntent("s1"), "Google Play App Not Installed");
    }

    /** Serves one fixed answer on every path. */
    private HttpServer serverAnswering(final String answer) throws Exception {
        // Port 0 makes the system pick a free port; url() reads back the port actually bound.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                byte[] body = answer.getBytes("utf-8");
                // The body length is sent as a fixed content length, and closing the exchange ends
                // the response.
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void paymentServerRefusalsAndFailure() throws Exception {
        HttpServer server = serverAnswering("{\"Status\":-414}");
        // Points trade creation at this server; status -414 makes the purchase answer code -11
        // with the not-bound message, with no dialog to dismiss.
        NPGBServerUtilitiesV3.TradeInfoUrl = url(server, "/IAP/MobileCreate");
        JSONObject notBound = finishPurchase(startPurchase());
        assertEquals(-11, notBound.getInt("code"));
        assertEquals("尚未綁定Google，請至設定綁定Google", notBound.getString("info"));
        server.stop(0);

        HttpServer forbiddingServer = serverAnswering("{\"Status\":-137}");
        NPGBServerUtilitiesV3.TradeInfoUrl = url(forbiddingServer, "/IAP/MobileCreate");
        // Status -137 shows a dialog first, so the purchase only finishes after OK is clicked,
        // answering -5 with the suspension message.
        ActivityController<AldaTiaGBillingV3> billing = startPurchase();
        settle();
        click("OK");
        JSONObject forbidden = finishPurchase(billing);
        assertEquals(-5, forbidden.getInt("code"));
        assertEquals("Your Google payment has been suspended", forbidden.getString("info"));
        forbiddingServer.stop(0);

        // No answer: the stopped server's port.
        NPGBServerUtilitiesV3.TradeInfoUrl = url(server, "/IAP/MobileCreate");
        billing = startPurchase();
        settle();
        click("OK");
        // When the trade request gets no answer, the purchase ends in code -2 once the dialog is
        // dismissed.
        assertEquals(-2, finishPurchase(billing).getInt("code"));
    }

    @Test
    public void productInfoForKnownProducts() throws Exception {
        // Of the three requested SKUs, only the two the store knows come back, gem_30 first, with
        // code 1; the unknown one is left out.
        launch.nsNewClient_GetProductInfo("Game", "OnProducts", new String[]{"gem_30", "vip_month", "unknown"}, "sample-billing-key");
        settle();
        JSONObject answer = lastToUnity();
        assertEquals(1, answer.getInt("code"));
        JSONArray products = new JSONArray(answer.getString("info"));
        assertEquals(2, products.length());
        JSONObject gem = products.getJSONObject(0);
        assertEquals("gem_30", gem.getString("id"));
        assertEquals("NT$", gem.getString("currencySymbol"));
        assertEquals("30", gem.getString("price"));
        assertEquals("TWD", gem.getString("currencyCode"));
        assertEquals("inapp", gem.getString("type"));
        assertEquals("subs", products.getJSONObject(1).getString("type"));

        // When none of the requested SKUs is known, the answer is code 0.
        launch.nsNewClient_GetProductInfo("Game", "OnProducts", new String[]{"unknown"}, "sample-billing-key");
        settle();
        assertEquals(0, lastToUnity().getInt("code"));
    }

    private int boundServices() {
        return shadowOf(launch.getApplication()).getBoundServiceConnections().size();
    }

    @Test
    public void failedBillingIsAnsweredAndTheServiceReleased() throws Exception {
        store.addOwnedPurchase("gem_30", "token-1"); // unsigned, so the inventory query fails
        launch.nsNewClient_GetProductInfo("Game", "OnProducts", new String[]{"gem_30"}, "sample-billing-key");
        settle();
        // A failing inventory query answers code 0 and leaves no service bound.
        assertEquals(0, lastToUnity().getInt("code"));
        assertEquals(0, boundServices());

        // With billing unavailable, setup itself fails: product info answers -1, a purchase
        // answers -1 with the setup error text, and the service is again released.
        store.setBillingAvailable(false);
        launch.nsNewClient_GetProductInfo("Game", "OnProducts", new String[]{"gem_30"}, "sample-billing-key");
        settle();
        assertEquals(-1, lastToUnity().getInt("code"));
        JSONObject answer = finishPurchase(startPurchase());
        assertEquals(-1, answer.getInt("code"));
        assertTrue(answer.getString("info").startsWith("Problem setting up in-app billing"));
        assertEquals(0, boundServices());
    }

    private String ownedPurchases() {
        // Reads the owned in-app purchases straight from the store (version 3, no continuation
        // token) and returns the purchase-data list as text for contains() checks.
        return store.getPurchases(3, "p", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").toString();
    }

    @Test
    public void ownedItemIsConsumedOnlyOnceTheShopServerRecordsIt() throws Exception {
        // With the default shop server, the owned token-1 is recorded there and then consumed, so
        // the store no longer lists it.
        store.addOwnedPurchase("gem_30", "token-1");
        finishPurchase(startPurchase());
        assertFalse(ownedPurchases().contains("token-1"));
        assertEquals("gem_30", UnityHostExample.paymentServer.shopPurchase("token-1").get("productId"));

        HttpServer refusing = serverAnswering("{\"code\":0}");
        // A purchase server that answers code 0 does not record the purchase, so token-2 must stay
        // owned rather than be consumed.
        NPGBAIDLHelper.NINES_PURCHASE_URL = url(refusing, "/api/Google/Purchase");
        store.addOwnedPurchase("gem_30", "token-2");
        finishPurchase(startPurchase());
        assertTrue(ownedPurchases().contains("token-2"));
        refusing.stop(0);
    }

    @Test
    public void startBuyItemOpensThePurchaseScreen() {
        store.setBuyResponse(0);
        // With buy response 0, the helper launches the store's purchase screen through an intent
        // sender, using googleIAPRequestCode as the request code.
        new NPGBAIDLHelper(launch).startBuyItem("gem_30", "payload-1");
        settle();
        assertEquals(NPGBAIDLHelper.googleIAPRequestCode, shadowOf(launch).getLastIntentSenderRequest().requestCode);
    }

    @Test
    public void purchasesUpdatedBroadcastQueriesTheInventoryAgain() throws Exception {
        AldaTiaGBillingV3 billing = startPurchase().get();
        // The billing activity runs one inventory query before finishing; a PURCHASES_UPDATED
        // broadcast sent afterwards still reaches it and triggers a second query.
        waitUntil(billing::isFinishing);
        assertEquals(1, logCount("NicePlayGBilling", "Query inventory finished."));
        billing.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        settle();
        assertEquals(2, logCount("NicePlayGBilling", "Query inventory finished."));
    }

    @Test
    public void purchaseWhoseSignatureDoesNotVerifyIsRefused() throws Exception {
        store.setBuyResponse(0);
        ActivityController<AldaTiaGBillingV3> purchase = startPurchase();
        AldaTiaGBillingV3 billing = purchase.get();
        // Waits until the purchase screen has been requested, so the result below answers a
        // purchase that is in progress.
        waitUntil(() -> shadowOf(billing).getLastIntentSenderRequest() != null);
        // A successful store result with purchase data but a signature that does not verify
        // against the key; the answer must be -1 with the verification failure text.
        Intent result = new Intent()
                .putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"orderId\":\"GPA.1\",\"productId\":\"gem_30\",\"purchaseToken\":\"token-2\"}")
                .putExtra("INAPP_DATA_SIGNATURE", "bm90IGEgc2lnbmF0dXJl");
        billing.onActivityResult(10001, Activity.RESULT_OK, result);
        JSONObject answer = finishPurchase(purchase);
        assertEquals(-1, answer.getInt("code"));
        assertTrue(answer.getString("info"), answer.getString("info").startsWith("Error purchasing: IabResult: Signature verification failed"));
    }
}
