/*
 * Bridges a Unity game to an Android account, billing, analytics, notification and rating SDK,
 * exposing public nsNewClient_* methods that Unity calls and sending results back through
 * UnityPlayer.UnitySendMessage as JSON strings. Most methods first store a Unity object and
 * function name in shared observer fields, then start an SDK action, often on the UI thread; the
 * SDK later answers through a listener or onActivityResult, and unityCallback sends the answer to
 * whichever target was stored last. Sign-in state, the user id, the token and its timestamp live
 * in fields that the SDK service listener set up in initNPPlayGameSDK updates. Purchases,
 * achievements and the support centre check that sign-in state first, and nsNewClient_Auth either
 * reports the cached login or forces a token refresh whose outcome the listener reports.
 */
package com.aldatia.sdk.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.MessagingUnityPlayerActivity;
import com.aldatia.auth.util.NPGameLog;
import com.aldatia.authclient_three.NPCallBackKeys;
import com.aldatia.authclient_three.NPPlayGameKeys;
import com.aldatia.authclient_three.NPPlayGameSDK;
import com.aldatia.niceplayevent.AldaTiaEvent;
import com.aldatia.niceplayfivestarrate.NPRateBuilder;
import com.aldatia.niceplaygb.AldaTiaGBillingItem;
import com.aldatia.niceplaygb.AldaTiaGBillingV3;
import com.aldatia.niceplaygcm.AldaTiaGCMRegister;
import com.aldatia.niceplaytoollist.NPToolList;
import com.aldatia.niceplaytoollist.AldaTiaToolKeys;
import com.aldatia.toollist_three.tool.OnToollistVIPListener;
import com.aldatia.vip_three.NPVIPDialog;
import com.unity3d.player.UnityPlayer;

import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONObject;

/**
 * Unity launcher activity and SDK bridge; a static instance is kept so other code can reach the
 * running activity.
 */
public class LaunchActivity extends MessagingUnityPlayerActivity {
    /**
     * Request code handed to the SDK as its login request code, so its results can be told apart
     * from billing results in onActivityResult.
     */
    private static final int GAME_SERVICE_REQUEST_CODE = 54768;

    public static final String TAG = "AldaTiaUnitySDK";
    /**
     * Set in Init to the activity being created; notification calls pass this reference rather
     * than this.
     */
    public static   LaunchActivity instance;
    /**
     * Reassigned with the system clipboard service on each copy request, so it stays null until
     * the first copy.
     */
    public static   ClipboardManager clipboard = null;

    /**
     * Shared callback target for most requests; each request overwrites it, so a callback that
     * arrives late goes to the most recently registered Unity object and function.
     */
    private String mObserverUnityGameObjectName;
    private String mObserverUnityFuncName;

    /**
     * Separate target for informal-login events, set only by nsNewClient_setInformalLoginListener;
     * while unset those events are dropped.
     */
    private String mInformalLoginUnityGameObjectName;
    private String mInformalLoginUnityFuncName;

    /**
     * Separate target for tool-list VIP events, so they do not depend on the shared observer
     * fields.
     */
    private String mToollistVIPUnityGameObjectName;
    private String mToollistVIPUnityFuncName;

    private String  mGooglePlayName     = "";
    private String  mGooglePlayPicUrl   = "";
    /**
     * User id and token below are replaced on sign-in, binding, account switch, transfer and
     * informal login, and are sent to Unity in the auth replies.
     */
    private String  mNPGameUid          = "";
    private String  mNPToken            = "";
    /**
     * Time of the last successful NP sign-in; nsNewClient_Auth measures token age from it. Init
     * sets it to startup time, so a refresh is needed only once three minutes have passed since
     * launch.
     */
    private Timestamp mTokenTime;
    /**
     * True only after an NPSignInSuccess event; cleared by initNPPlayGameSDK, by
     * nsNewClient_RefreshToken and by a denied-permission event during a refresh.
     */
    private boolean mIsSignIn;
    private boolean mIsWaiting;
    /**
     * Set by nsNewClient_Auth before a forced refresh, so the next sign-in success or
     * permission-denied event is reported to Unity and the flag is cleared again.
     */
    private boolean mShouldRefresh;

    private Activity              mActivity;

    private NPPlayGameSDK         npPlayGameSDK;
    private String                mAppid                      = "";
    private String                mAppKey                     = "";
    /**
     * SDK language code in the 0 to 4 range set by the language methods; also passed to the
     * customer service screen.
     */
    private int                   mLanguage                   = 0; /*ENGLISH*/

    private AldaTiaEvent nicePlaylogger;

    /**
     * Runs the parent setup first, then turns on SDK debug logging and Init, so the SDK and
     * listener exist before Unity can call any bridge method.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        NPGameLog.setDebugMode(true);


        Log.d(TAG, "LaunchActivity onCreate()");
        Init();
    }

    /**
     * Routes activity results by request code: billing results become a Unity callback, login
     * results go back to the SDK, and other codes are only passed to the parent.
     */
    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        super.onActivityResult(requestCode, resultCode, data);

        // The billing activity is started with this same request code in nsNewClient_BuyProduct.
        if (requestCode == AldaTiaGBillingV3.GBilling_REQUEST) {
            BuyProductResultProc(data);
        } else if (requestCode == GAME_SERVICE_REQUEST_CODE){
            npPlayGameSDK.onActivityResult(requestCode,resultCode,data);
        }

    }

    /**
     * Prepares the SDK, reads app identifiers from string resources and sets the permission
     * rationale and login request code.
     */
    private void Init()
    {
        // The instance must be set before initNPPlayGameSDK, which registers the listener that
        // every later SDK event depends on.
        LaunchActivity.instance = this;
        instance.initNPPlayGameSDK();

        mActivity = this;

        // Resources are looked up by name at runtime; getIdentifier returns 0 for a missing name
        // and getString then throws, so both string resources must exist in the app package.
        int tempID = mActivity.getResources().getIdentifier("aldatia_app_name", "string", mActivity.getPackageName());
        mAppid = mActivity.getResources().getString(tempID);
        int tempKey = mActivity.getResources().getIdentifier("aldatia_app_id", "string", mActivity.getPackageName());
        mAppKey = mActivity.getResources().getString(tempKey);
        mIsWaiting = false;

        // Starting the token clock at launch means an Auth call within three minutes of startup
        // reuses cached state instead of refreshing.
        mTokenTime = new Timestamp(System.currentTimeMillis());

        nicePlaylogger = new AldaTiaEvent(mActivity);

        // Camera and external storage permissions are requested with one combined explanation text
        // that covers both uses.
        npPlayGameSDK
                .setGamePermission(new String[]{Manifest.permission.CAMERA,Manifest.permission.READ_EXTERNAL_STORAGE},
                        "相機權限：遊戲內可掃描QRCode登入官網，需要該權限來啟動相機。\n" +
                                "讀取外部儲存權限：遊戲內可上傳圖片至客服回報，需要該權限來啟動相簿。");
        // Must match the request code checked in onActivityResult, or login results would not be
        // forwarded to the SDK.
        npPlayGameSDK.setLoginRequestCode(GAME_SERVICE_REQUEST_CODE);



    }

    /**
     * Forwards permission results to the SDK after the parent handles them; the SDK reports a
     * denial through the PermissionsDenied listener event.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The SDK receives every permission result, not only those for its own request codes.
        npPlayGameSDK.onRequestPermissionResult(requestCode,permissions,grantResults);

    }

    /**
     * Converts the caller's index to an SDK language code: 1 stays 1, 2 stays 2, 4 becomes 3 and 5
     * becomes 4. Any other index, including 3, falls to 0.
     */
    public void nsNewClient_SetLanguage( int index )
    {
        /*
        *
        * CHT = 1;
        * CHS = 2;
        * ENG = 0;
        * KR = 3;
        * JP = 4;
        *
        * */

        int lang = 0;
        // The index values checked here differ from the SDK codes assigned for 4 and 5, which is
        // why each branch assigns explicitly.
        if( index == 1 )
        {
            lang = 1;
        }
        else if( index == 2 )
        {
            lang = 2;
        }
        else if( index == 4 )
        {
            lang = 3;
        }
        else if( index == 5 )
        {
            lang = 4;
        }

        mLanguage       = lang;
        // NPSDK V3 System Setting Language
        npPlayGameSDK.settingLanguage(lang);

    }

    /**
     * Sets language from a locale name, then answers Unity with the cached login while the token
     * is fresh, or triggers a refresh whose result the SDK listener reports later.
     */
    public void nsNewClient_Auth(final String unityGameObjectName, final String unityGameFuncName, final String local )
    {

        mObserverUnityGameObjectName = unityGameObjectName;
        mObserverUnityFuncName = unityGameFuncName;

        int lang = 0;
        // Matching is case-insensitive; an unrecognised name such as "de" leaves lang at 0.
        if( local.toLowerCase().equals("chs") )
        {
            lang = 2;
        }
        else if( local.toLowerCase().equals("cht") )
        {
            lang = 1;
        }
        else if( local.toLowerCase().equals("eng") )
        {
            lang = 0;
        }
        else if( local.toLowerCase().equals("kr") )
        {
            lang = 3;
        }
        else if( local.toLowerCase().equals("jp") )
        {
            lang = 4;
        }

        mLanguage = lang;
        // NPSDK V3 System Setting Language
        npPlayGameSDK.settingLanguage(lang);

        // Refresh the token once it is three minutes old or more
        Timestamp now = new Timestamp(System.currentTimeMillis());
        // Division by 60000 truncates to whole minutes, so 179 seconds gives 2 and keeps the
        // cached token, while 180 seconds gives 3 and forces a refresh.
        long gaptime = (now.getTime() - mTokenTime.getTime()) / (60 * 1000);
        boolean isNeedRefresh = gaptime >= 3;

        if ( !isNeedRefresh )
        {
            // Fresh token but not signed in yields a -1 Login Error reply rather than a refresh
            // attempt.
            if ( mIsSignIn ) {

                Hashtable dateTable = new Hashtable();
                dateTable.put("code", 1);
                dateTable.put("uid", mNPGameUid);
                dateTable.put("token", mNPToken);
                dateTable.put("name", mGooglePlayName);
                dateTable.put("photo", mGooglePlayPicUrl);

                JSONObject retAuth = getCallbackJson(dateTable);
                unityCallback(retAuth);
            }
            else {
                Hashtable dateTable = new Hashtable();
                dateTable.put("code", -1);
                dateTable.put("info", "Login Error");

                JSONObject retAuth = getCallbackJson(dateTable);
                unityCallback(retAuth);
            }
        } else {
            // The flag must be set before refreshing so the listener knows this sign-in result has
            // to be reported to Unity.
            mShouldRefresh = true;
            nsNewClient_RefreshToken();
        }

    }

    /**
     * Fetches the web account credentials on the UI thread and reports them, or an error code with
     * a message, to the shared Unity target.
     */
    public void nsNewClient_WebLogin(String unityGameObjectName, String unityGameFuncName)
    {
        mObserverUnityGameObjectName = unityGameObjectName;
        mObserverUnityFuncName = unityGameFuncName;

        // The SDK dialog work is posted to the UI thread because Unity invokes these bridge
        // methods from its own thread.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                new NPToolList().getWebAccountLogin(mActivity, mAppid, mAppKey, new NPToolList.onToolListListener() {
                    @Override
                    public void onEvent(int code, String error, Bundle b) {
                        switch (code)
                        {
                            // Success returns the account and password that the SDK placed in the
                            // Bundle, keyed by AldaTiaToolKeys.
                            case 1: {
                                String Account = b.getString(AldaTiaToolKeys.Account.toString());
                                String Password = b.getString(AldaTiaToolKeys.Password.toString());

                                Hashtable dateTable = new Hashtable();
                                dateTable.put("code", code);
                                dateTable.put("account", Account);
                                dateTable.put("password", Password);

                                JSONObject retAuth = getCallbackJson(dateTable);
                                unityCallback(retAuth);
                            }
                            break;
                            // Code -1 means the fetch failed; the info text is a fixed failure
                            // message.
                            case -1: {
                                Hashtable dateTable = new Hashtable();
                                dateTable.put("code", code);
                                dateTable.put("info", "獲取失敗");

                                JSONObject retAuth = getCallbackJson(dateTable);
                                unityCallback(retAuth);
                            }
                            break;
                            // Code -11 reports that the account has no Google binding yet, with a
                            // message telling the user to bind it in settings.
                            case -11: {
                                Hashtable dateTable = new Hashtable();
                                dateTable.put("code", code);
                                dateTable.put("info", "尚未綁定GOOGLE，請至設定綁定GOOGLE");

                                JSONObject retAuth = getCallbackJson(dateTable);
                                unityCallback(retAuth);
                            }
                            break;
                            // Any other code is passed through with a generic Error info.
                            default: {
                                Hashtable dateTable = new Hashtable();
                                dateTable.put("code", code);
                                dateTable.put("info", "Error");

                                JSONObject retAuth = getCallbackJson(dateTable);
                                unityCallback(retAuth);
                            }
                        }

                    }
                });
            }
        });

    }

    /**
     * Opens the SDK switch-and-bind dialog; its outcome arrives as SwitchAccountSuccess,
     * SwitchAccountError, BindindSuccess or SwitchBindDialogClose events in the listener.
     */
    public void nsNewClient_switchAndBindAcc(final String unityGameObjectName, final String unityGameFuncName )
    {
        mObserverUnityGameObjectName = unityGameObjectName;
        mObserverUnityFuncName = unityGameFuncName;

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                npPlayGameSDK.showSwitchAndBindDialog();
            }
        });
    }

    /**
     * Opens the transfer dialog for the given player and level; the listener reports
     * AccountTransferSuccess or AccountTransferDialogClose to the target stored here.
     */
    public void nsNewClient_TransferAccount(final String unityGameObjectName, final String unityGameFuncName, final String playerID, final String level )
    {
        mObserverUnityGameObjectName = unityGameObjectName;
        mObserverUnityFuncName = unityGameFuncName;

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                npPlayGameSDK.showTransferCustomDialog(playerID, level);
            }
        });
    }

    /**
     * Restarts the app by scheduling a relaunch of this activity one second ahead through
     * AlarmManager, then finishing and killing the process.
     */
    public void nsNewClient_RestartSelfApp()
    {
        Log.d(TAG, "start run RestartSelfApp");
        Intent intent = new Intent(mActivity, LaunchActivity.class);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The pending intent needs a context that outlives this activity, since the activity is
        // finished immediately after scheduling.
        PendingIntent pendingIntent = PendingIntent.getActivity(App.getInstance().getBaseContext(), 0, intent, 0);
        AlarmManager mgr = (AlarmManager)App.getInstance().getBaseContext().getSystemService(Context.ALARM_SERVICE);
        // The one-second delay in wall-clock time gives the process time to exit before the alarm
        // fires.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, pendingIntent);
        // finish followed by System.exit ends the current process so the alarm-launched activity
        // starts fresh.
        mActivity.finish();
        System.exit(0);
    }

    /**
     * Maps a Unity event type and positional string arguments to a named analytics event, adding
     * the current user id to each event that takes parameters.
     */
    public void nsNewClient_AldaTiaEventLog(String EventType, String[] data)
    {
        // An empty data array logs nothing, so even GAME_QUIT and GAME_RESUME, which ignore data,
        // need at least one element.
        if(data.length>0){
            Bundle parameters = new Bundle();
            parameters.putString("UID", mNPGameUid);
            if(EventType.equals("GAME_START")){
                String serverID = data[0];
                parameters.putString("ServerID", serverID);
                nicePlaylogger.logEvent("EventGameStart", parameters);
            }else if(EventType.equals("ROLE_CREATE")){
                String role_typ = data[0];
                String serverID = data[1];
                parameters.putString("Type", role_typ);
                parameters.putString("ServerID", serverID);
                nicePlaylogger.logEvent("EventRoleCreate",parameters);
            }else if(EventType.equals("MISSION")){
                String mission_typ = data[0];
                String mission_status = data[1];
                String mission_id = data[2];
                parameters.putString("Type", mission_typ);
                parameters.putString("Status", mission_status);
                parameters.putString("MID", mission_id);
                nicePlaylogger.logEvent("EventMission",parameters);
            }else if(EventType.equals("GET_LEVEL")){
                String lv_typ = data[0];
                String lv_amount = data[1];
                parameters.putString("Type", lv_typ);
                parameters.putString("Amount", lv_amount);
                nicePlaylogger.logEvent("EventGetLevel",parameters);
            }else if(EventType.equals("STORE_COIN")){
                String coin_typ = data[0];
                String coin_amount = data[1];
                parameters.putString("Type", coin_typ);
                parameters.putString("Amount", coin_amount);
                // Type "3" is logged with currency TWD and sale value 0.0; other types need
                // currency and sale at indexes 2 and 3.
                if (coin_typ.compareTo("3") == 0) {
                    parameters.putString("Currency", "TWD");
                    nicePlaylogger.logEvent("EventGetStoreCoin",0.0,parameters);
                }else{
                    // With fewer than four elements a non-"3" store coin event is silently
                    // skipped.
                    if(data.length>3){
                        String coin_currency = data[2];
                        // Double.parseDouble throws NumberFormatException on text that is not a
                        // number, for example "12.5" parses but "12,5" does not.
                        Double coin_sale = Double.parseDouble(data[3]);
                        parameters.putString("Currency", coin_currency);
                        nicePlaylogger.logEvent("EventGetStoreCoin",coin_sale,parameters);
                    }
                }
            }else if(EventType.equals("GAME_COIN")){
                String gamecoin_typ = data[0];
                String gamecoin_amount = data[1];
                parameters.putString("Type", gamecoin_typ);
                parameters.putString("Amount", gamecoin_amount);
                nicePlaylogger.logEvent("EventGetGameCoin",parameters);
            }else if(EventType.equals("PURCHASE_ITEM")){
                String buyitem_typ = data[0];
                String buyitem_amount = data[1];
                String buyitem_id = data[2];
                parameters.putString("Type", buyitem_typ);
                parameters.putString("Amount", buyitem_amount);
                parameters.putString("ItemID", buyitem_id);
                nicePlaylogger.logEvent("EventItemPurchase",parameters);
            }else if(EventType.equals("USE_ITEM")){
                String useitem_id = data[0];
                String useitem_amount = data[1];
                parameters.putString("ItemID", useitem_id);
                parameters.putString("Amount", useitem_amount);
                nicePlaylogger.logEvent("EventItemUse",parameters);
            }else if(EventType.equals("GAME_QUIT")){
                // Quit and resume events carry no parameter bundle, so the user id is not attached
                // to them.
                nicePlaylogger.logEvent("EventGameQuit");
            }else if(EventType.equals("GAME_RESUME")){
                nicePlaylogger.logEvent("EventGameResume");
            }else if(EventType.equals("REGISTRATION")){
                String user_uid = data[0];
                parameters.putString("Registrationway", user_uid);
                nicePlaylogger.logEvent("EventRegistration",parameters);
            }else if(EventType.equals("DAILY_CHECK")){
                String amount = data[0];
                parameters.putString("Amount", amount);
                nicePlaylogger.logEvent("EventDailyCheck",parameters);
            }else if(EventType.equals("FIRST_PAY")){
                String coin_amount = data[0];
                String coin_currency = data[1];
                Double coin_sale = Double.parseDouble(data[2]);
                parameters.putString("Currency", coin_currency);
                parameters.putString("Amount", coin_amount);
                nicePlaylogger.logEvent("EventFirstPay",coin_sale,parameters);
            }
        }
    }

    /**
     * Updates an achievement only when signed in; otherwise it just logs.
     */
    public void nsNewClient_AchievementUnlock( String keyID ,int achiAmount)
    {
        if(mIsSignIn) {
            // A negative amount such as -1 unlocks outright; zero or more, for example 5,
            // increments progress by that amount.
            if (achiAmount <= -1) {
                npPlayGameSDK.unlockAccomplishments(keyID);
            } else {
                npPlayGameSDK.incrementAccomplishments(keyID, achiAmount);
            }
        } else {
            Log.d(TAG, "unlock Achievement fail. not sign in");
        }
    }

    /**
     * A positive delay schedules a notification that many seconds ahead; zero or negative shows it
     * at once.
     */
    public void nsNewClient_AddLocalNotification(String title, String msg, int delaySec)
    {
        Log.d(TAG, String.format("AddLocalNotification, title=%s, msg=%s, delay=%s", title, msg, delaySec));

        if (delaySec > 0) {
            // Multiplying by 1000L makes the product a long, so a delay of 3,000,000 seconds
            // becomes 3,000,000,000 ms instead of overflowing int.
            long milliSecTime = (delaySec * 1000L);
            Log.d(TAG, String.format("AddLocalNotification, delayMilliSec=%s", milliSecTime));
            AldaTiaGCMRegister.AddScheduledService(LaunchActivity.instance, milliSecTime, title, msg);
        } else {
            AldaTiaGCMRegister.AddNotification(LaunchActivity.instance, msg, title);
        }
    }

    /**
     * Clears stored notification data through the notification helper, using the static activity
     * instance.
     */
    public void nsNewClient_ClearNotificationInfo()
    {
        AldaTiaGCMRegister.ClearNotificationInfo(LaunchActivity.instance);
    }

    /**
     * Opens customer service for a server and role when signed in; the app id and current language
     * code are passed as well.
     */
    public void nsNewClient_StartSupportCenter(final String serverid, final String roleid)
    {
        Log.d(TAG, String.format("StartSupportCenter, serverid=%s, roleid=%s", serverid, roleid));

        // The user id logged here is the role id the caller passed in.
        if(mIsSignIn) {
            Log.d(TAG, String.format("StartSupportCenter, userid=%s", roleid));

            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                public void run() {
                    npPlayGameSDK.showCustomerService(mAppid,serverid,roleid,mLanguage);
                }
            });

        } else {
            Log.d(TAG, "StartSupportCenter, not sign in.");
        }
    }

    /**
     * Converts a billing activity result into a Unity reply: -99 for a missing intent, success
     * with trade and order ids, -11 with a bind-Google message, or the SDK's own message.
     */
    private void BuyProductResultProc( Intent data )
    {

        if (data == null)
        {
            Hashtable dateTable = new Hashtable();
            dateTable.put("code", -99);
            dateTable.put("info", "BuyProductResultProc Intent is null");

            JSONObject retSwitch = getCallbackJson(dateTable);
            unityCallback(retSwitch);

        }
        else
        {
            // Code and message are read from the result extras using key names published by the
            // billing class.
            int code = data.getExtras().getInt(AldaTiaGBillingV3.code);
            String message = data.getExtras().getString(AldaTiaGBillingV3.message);
            if (code == 1) {

                // The orderid field sent to Unity is read from the Order extra, the same key used
                // to send the caller's order info in nsNewClient_BuyProduct.
                String tradeid = data.getExtras().getString(AldaTiaGBillingV3.Tradeid);
                String tradeInfo = data.getExtras().getString(AldaTiaGBillingV3.Order);

                Hashtable dateTable = new Hashtable();
                dateTable.put("code", code);
                dateTable.put("tradeid", tradeid);
                dateTable.put("orderid", tradeInfo);

                JSONObject retSwitch = getCallbackJson(dateTable);
                unityCallback(retSwitch);

            } else if (code == -11) {
                Hashtable dateTable = new Hashtable();
                dateTable.put("code", code);
                dateTable.put("info", "尚未綁定Google，請至設定綁定Google");

                JSONObject retSwitch = getCallbackJson(dateTable);
                unityCallback(retSwitch);
            }
            else
            {
                Hashtable dateTable = new Hashtable();
                dateTable.put("code", code);
                dateTable.put("info", message);

                JSONObject retSwitch = getCallbackJson(dateTable);
                unityCallback(retSwitch);
            }
        }

    }

    /**
     * Starts a purchase in the billing activity when signed in; the outcome returns through
     * onActivityResult and BuyProductResultProc to the target stored here.
     */
    public void nsNewClient_BuyProduct(final String unityGameObjectName, final String unityGameFuncName, final String tProductID, final String uOrderInfo, final String sServer, final String sRole, final String billingKey )
    {
        mObserverUnityGameObjectName = unityGameObjectName;
        mObserverUnityFuncName = unityGameFuncName;

        // Without sign-in Unity is told code 0 with a not-logged-in message and no billing
        // activity starts.
        if (mIsSignIn)
        {
            final Intent i = new Intent(instance, AldaTiaGBillingV3.class);
            Bundle b = new Bundle();
            b.putString(AldaTiaGBillingV3.base64EncodedPublicKey, billingKey);
            b.putString(AldaTiaGBillingV3.ItemID, tProductID);
            b.putString(AldaTiaGBillingV3.User_ID_9s, mNPGameUid);
            b.putBoolean(AldaTiaGBillingV3.DebugMode, true);
            b.putString(AldaTiaGBillingV3.APPID, mAppid);
            b.putString(AldaTiaGBillingV3.Server, sServer);
            b.putString(AldaTiaGBillingV3.Role, sRole);
            b.putString(AldaTiaGBillingV3.Order, uOrderInfo);
            i.putExtras(b);

            // The intent is built on the calling thread but started on the UI thread, which is why
            // it is declared final.
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                public void run() {
                    mActivity.startActivityForResult(i, AldaTiaGBillingV3.GBilling_REQUEST);
                }
            });

        }
        else
        {

            // The code 0 reply separates "not signed in" from billing failures, which arrive with
            // the billing activity's own codes.
            Hashtable dateTable = new Hashtable();
            dateTable.put("code", 0);
            dateTable.put("info", "尚未登入");

            JSONObject retSwitch = getCallbackJson(dateTable);
            unityCallback(retSwitch);

        }
    }

    /**
     * Queries product details for the given ids with no sign-in check and forwards the SDK's code
     * and result text to Unity.
     */
    public void nsNewClient_GetProductInfo(final String unityGameObjectName, final String unityGameFuncName, String[] tProductList, String billingKey )
    {
        mObserverUnityGameObjectName = unityGameObjectName;
        mObserverUnityFuncName = unityGameFuncName;

        AldaTiaGBillingItem billingItem = new AldaTiaGBillingItem();

        // The extra value from the query callback is not forwarded; only code and result reach
        // Unity.
        billingItem.getGBillingData(this, tProductList, billingKey, new AldaTiaGBillingItem.OnGBillingItemListener(){

            @Override
            public void onQueryFinished(int code, String result, String extra) {

                Hashtable dateTable = new Hashtable();
                dateTable.put("code", code);
                dateTable.put("info", result);
                JSONObject retSwitch = getCallbackJson(dateTable);
                unityCallback(retSwitch);

            }
        });

    }

    public void nsNewClient_RegisterGCM()
    {
        // Register GCM
        AldaTiaGCMRegister.register(this);
    }

    public void nsNewClient_UnregisterGCM()
    {
        // Unregister GCM
        AldaTiaGCMRegister.unregister(this);
    }

    /**
     * Clearing sign-in before refreshing blocks purchases, achievements and support until
     * NPSignInSuccess arrives. Called directly, without the Auth flag, the refreshed login updates
     * fields but is not reported to Unity.
     */
    public void nsNewClient_RefreshToken()
    {
        mIsSignIn = false;
        npPlayGameSDK.refreshToken();
    }

    /**
     * Looks up a resource id by name and type in this app's package; getIdentifier returns 0 when
     * there is no match.
     */
    private int resourcesID(String value_name, String resources_type)
    {
        return getResources().getIdentifier(value_name, resources_type, getPackageName());
    }

    /**
     * An empty name gives -1 without a lookup; a name with no matching drawable gives 0.
     */
    public int getIDFromDrawable(String value_name)
    {
        return value_name.isEmpty() ? -1 : resourcesID(value_name, "drawable");
    }

    /**
     * Places the text on the system clipboard as plain text with the label "data".
     */
    public void nsNewClient_CopyTextToClipboard(final String text)
    {
        // Each call fetches the clipboard service and stores it in the static field, replacing the
        // previous reference.
        clipboard = (ClipboardManager) mActivity.getSystemService(CLIPBOARD_SERVICE);

        ClipData textCd = ClipData.newPlainText("data", text);
        clipboard.setPrimaryClip(textCd);

    }

    /**
     * Shows the five-star rating dialog on the UI thread and forwards its code, selection and
     * message to the shared Unity target.
     */
    public void nsNewClient_NewStarRating(final String unityGameObjectName, final String unityGameFuncName, final int screenOrientation, final String serverID, final String roleID)
    {
        mObserverUnityGameObjectName = unityGameObjectName;
        mObserverUnityFuncName = unityGameFuncName;

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The dialog is built, given its listener and shown in a single chain, so each
                // call creates a new dialog.
                new NPRateBuilder(mActivity, screenOrientation, mAppid, serverID, roleID)
                    .setFiveStarDialogListener(new NPRateBuilder.OnFiveStarDialogListener() {
                        @Override
                        public void onEvent(int Code, int Select, String Message) {

                            Hashtable dateTable = new Hashtable();
                            dateTable.put("code", Code);
                            dateTable.put("selection", Select);
                            dateTable.put("message", Message);

                            JSONObject retSwitch = getCallbackJson(dateTable);
                            unityCallback(retSwitch);
                        }
                    })
                    .create()
                    .show();

            }
        });
    }

    public void nsNewClient_SetToolListInfo(final String roleID, final String serverID)
    {
        npPlayGameSDK.setToolListInfo(roleID, serverID);
    }

    /**
     * Shows a customisable rating dialog whose images, button texts, text colour and size come
     * from optional map entries, then reports the clicked button to Unity.
     */
    public void nsNewClient_StarRating(final String unityGameObjectName, final String unityGameFuncName, final int screenOrientation, final String serverID, final String roleID, Map<String, String> dataTable)
    {
        mObserverUnityGameObjectName = unityGameObjectName;
        mObserverUnityFuncName = unityGameFuncName;

        // Missing image keys become an empty name and then -1 through getIDFromDrawable, which the
        // builder receives as its "not set" value.
        final int ratingImageID = getIDFromDrawable(dataTable.containsKey("ratingImageID") ? dataTable.get("ratingImageID").toString() : "");
        final int serviceImageID = getIDFromDrawable(dataTable.containsKey("serviceImageID") ? dataTable.get("serviceImageID").toString() : "");
        final int cancelImageID = getIDFromDrawable(dataTable.containsKey("cancelImageID") ? dataTable.get("cancelImageID").toString() : "");
        final int bannerImageID = getIDFromDrawable(dataTable.containsKey("bannerImageID") ? dataTable.get("bannerImageID").toString() : "");
        final int dialogImageID = getIDFromDrawable(dataTable.containsKey("dialogImageID") ? dataTable.get("dialogImageID").toString() : "");

        final String cancelButtonTxt = dataTable.containsKey("cancelButtonTxt") ? dataTable.get("cancelButtonTxt").toString() : "";
        final String serviceButtonTxt = dataTable.containsKey("serviceButtonTxt") ? dataTable.get("serviceButtonTxt").toString() : "";
        final String ratingButtonTxt = dataTable.containsKey("ratingButtonTxt") ? dataTable.get("ratingButtonTxt").toString() : "";

        // A missing colour defaults to a single space; the length check below then skips parsing
        // and keeps -1.
        String color = dataTable.containsKey("color") ? dataTable.get("color").toString() : " ";
        int tempColor = -1;
        // Color.parseColor accepts forms such as "#FF0000" and throws IllegalArgumentException on
        // an unknown value, so only strings longer than one character are parsed.
        if (color.length() > 1)
        {
            tempColor = Color.parseColor(color);
        }
        final int finalColor = tempColor;

        // Integer.valueOf throws NumberFormatException for non-numeric text; a missing size key
        // gives -1.
        final int size = dataTable.containsKey("size") ? Integer.valueOf(dataTable.get("size")) : -1;

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                new NPToolList.RateBuilder(mActivity, screenOrientation, mAppid, serverID, roleID)
                        .setRatingButtonImage(ratingImageID)
                        .setServiceButtonImage(serviceImageID)
                        .setCancelButtonImage(cancelImageID)
                        .setBannerImage(bannerImageID)
                        .setDialogBackgroundImage(dialogImageID)
                        .setCancelButtonTxt(cancelButtonTxt)
                        .setRatingButtonTxt(ratingButtonTxt)
                        .setServiceButtonTxt(serviceButtonTxt)
                        .setButtonTextColor(finalColor)
                        .setButtonTextSize(size)
                        .setCustomDialogListener(new NPToolList.onCustomDialogListener() {
                            @Override
                            public void onDialogClick(NPToolList.CustomDialogCode clickCode) {

                                // Button clicks are reported as code and info pairs: Rating is 1
                                // and 1, Cancel 0 and 0, Service 1 and 2, and anything else 0 and
                                // -1.
                                switch (clickCode)
                                {
                                    case Rating: {
                                        Hashtable dateTable = new Hashtable();
                                        dateTable.put("code", 1);
                                        dateTable.put("info", 1);

                                        JSONObject retSwitch = getCallbackJson(dateTable);
                                        unityCallback(retSwitch);
                                    }
                                    break;

                                    case Cancel: {
                                        Hashtable dateTable = new Hashtable();
                                        dateTable.put("code", 0);
                                        dateTable.put("info", 0);

                                        JSONObject retSwitch = getCallbackJson(dateTable);
                                        unityCallback(retSwitch);
                                    }
                                    break;

                                    // Service shares code 1 with Rating, so Unity must read info
                                    // to tell them apart.
                                    case Service: {
                                        Hashtable dateTable = new Hashtable();
                                        dateTable.put("code", 1);
                                        dateTable.put("info", 2);

                                        JSONObject retSwitch = getCallbackJson(dateTable);
                                        unityCallback(retSwitch);
                                    }
                                    break;

                                    default: {
                                        Hashtable dateTable = new Hashtable();
                                        dateTable.put("code", 0);
                                        dateTable.put("info", -1);

                                        JSONObject retSwitch = getCallbackJson(dateTable);
                                        unityCallback(retSwitch);
                                    }
                                }

                            }


                        })
                        .create()
                        .show();

            }
        });
    }

    /**
     * Shows the SDK tool list; no Unity callback is registered here.
     */
    public void nsNewClient_ShowToolList()
    {
        npPlayGameSDK.showToolList();
    }

    /**
     * Registers a VIP listener with the SDK that reports code and info to its own Unity target, so
     * other requests cannot redirect these events.
     */
    public void nsNewClient_ToollistVIPCallback(String unityGameObjectName, String unityGameFuncName) {

        mToollistVIPUnityGameObjectName = unityGameObjectName;
        mToollistVIPUnityFuncName = unityGameFuncName;

        npPlayGameSDK.setToollistVIPListener(new OnToollistVIPListener() {
            @Override
            public void onEvent(int code, String info) {
                Hashtable dateTable = new Hashtable();
                dateTable.put("code", code);
                dateTable.put("info", info);

                JSONObject retSwitch = getCallbackJson(dateTable);

                // If building or sending the JSON fails, a fixed -99 reply is sent instead.
                try {
                    UnityPlayer.UnitySendMessage(mToollistVIPUnityGameObjectName, mToollistVIPUnityFuncName, retSwitch.toString());
                }
                catch (Exception e)
                {
                    UnityPlayer.UnitySendMessage(mToollistVIPUnityGameObjectName, mToollistVIPUnityFuncName,"{code:-99, info:\"\"}");
                }

            }
        });
    }

    /**
     * Shows the VIP binding dialog on the UI thread and forwards each binding event's code and
     * info to the shared Unity target.
     */
    public void nsNewClient_VIPDialog(final String unityGameObjectName, final String unityGameFuncName, final int screenOrientation)
    {
        mObserverUnityGameObjectName = unityGameObjectName;
        mObserverUnityFuncName = unityGameFuncName;

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                npPlayGameSDK.showVIPDialog(LaunchActivity.this.mActivity, screenOrientation, new NPVIPDialog.OnVIPBindingListener() {
                    @Override
                    public void onEvent(int code, String info) {

                        Hashtable dateTable = new Hashtable();
                        dateTable.put("code", code);
                        dateTable.put("info", info);

                        JSONObject retSwitch = getCallbackJson(dateTable);
                        unityCallback(retSwitch);

                    }
                });

            }
        });


    }

    /**
     * Passes the given token to AppsFlyer as the uninstall-tracking token, using the application
     * context.
     */
    public void nsNewClient_AFUninstall(String token)
    {
        AppsFlyerLib.getInstance().updateServerUninstallToken(mActivity.getApplicationContext(), token);
    }

    /**
     * Stores the target for informal-login events; until both names are non-empty the listener
     * sends them nowhere.
     */
    public void nsNewClient_setInformalLoginListener(String unityGameObjectName, String unityGameFuncName) {
        mInformalLoginUnityGameObjectName = unityGameObjectName;
        mInformalLoginUnityFuncName = unityGameFuncName;
    }

    /**
     * Copies each key and value of the table into a new JSONObject; keys are converted with
     * toString and values go in as their original objects.
     */
    private JSONObject getCallbackJson(Hashtable dateTable)
    {
        JSONObject object = null;
        try
        {
            object = new JSONObject();

            Enumeration enu = dateTable.keys();
            while (enu.hasMoreElements()) {
                String key  = enu.nextElement().toString();
                Object value = dateTable.get(key);

                object.put(key, value);
            }
        }
        catch (Exception e) {
            object = null;
        }

        return object;
    }

    /**
     * Sends the JSON text to the shared Unity target; a null object or a failed send makes it send
     * a fixed -99 reply instead.
     */
    private void unityCallback(JSONObject object)
    {
        try {
            UnityPlayer.UnitySendMessage(mObserverUnityGameObjectName, mObserverUnityFuncName, object.toString());
        }
        catch (Exception e)
        {
            // The fallback goes to the same target, so if the target names themselves caused the
            // failure this call can throw as well.
            UnityPlayer.UnitySendMessage(mObserverUnityGameObjectName, mObserverUnityFuncName,"{code:-99, info:\"\"}");
        }
    }

    /**
     * Gets the SDK singleton and registers the one listener that turns SDK events into state
     * changes and Unity replies; it must run before any bridge call that uses npPlayGameSDK.
     */
    private void initNPPlayGameSDK()
    {
        mIsSignIn = false;
        npPlayGameSDK = NPPlayGameSDK.getInstance();
        npPlayGameSDK.setPlayGameServiceListener(new NPPlayGameSDK.onNPServiceListener() {
            @Override
            public void event(String serviceName, int code, String info, Bundle b) {

                Log.d(TAG, "callback event code:"+code);
                Log.d(TAG, "callback event message:"+info);

                boolean isGooglePlayBinding = false;
                // The integer code is turned into a callback key; keys with no case here are only
                // logged.
                switch (NPCallBackKeys.valueOf(code))
                {
                    // A denied permission counts as a failed login only during a forced refresh;
                    // then Unity gets the same -1 Login Error as an unsigned Auth call.
                    case PermissionsDenied:
                        if (mShouldRefresh) {
                            mShouldRefresh  = false;
                            mIsSignIn = false;

                            Hashtable dateTable = new Hashtable();
                            dateTable.put("code", -1);
                            dateTable.put("info", "Login Error");

                            JSONObject retAuth = getCallbackJson(dateTable);
                            unityCallback(retAuth);
                        }
                        break;

                    // Only caches the Google display name and picture URL; they are sent to Unity
                    // later in the auth replies.
                    case GooglePlaySignInSuccess: {
                        mGooglePlayPicUrl = b.getString(NPPlayGameKeys.ICONIMAGEURL.toString());
                        mGooglePlayName = b.getString(NPPlayGameKeys.DISPLAYNAME.toString());
                    }

                    break;
                    // This is the only event that sets mIsSignIn and restarts the token clock,
                    // which makes later Auth calls within three minutes reply from cache.
                    case NPSignInSuccess:
                        mNPGameUid = b.getString(NPPlayGameKeys.NPGameUid.toString());
                        mNPToken = b.getString(NPPlayGameKeys.TOKEN.toString());
                        mIsSignIn = true;
                        mTokenTime = new Timestamp(System.currentTimeMillis());
                        isGooglePlayBinding = b.getBoolean(NPPlayGameKeys.IsGooglePlayBinding.toString());

                        // Reported only when a refresh was forced by nsNewClient_Auth; the flag is
                        // cleared first so a second sign-in event is not reported twice.
                        if ( mIsSignIn && mShouldRefresh ) {
                            mShouldRefresh  = false;
                            Hashtable dateTable = new Hashtable();
                            dateTable.put("code", 1);
                            dateTable.put("uid", mNPGameUid);
                            dateTable.put("token", mNPToken);
                            dateTable.put("name", mGooglePlayName);
                            dateTable.put("photo", mGooglePlayPicUrl);
                            dateTable.put("binding", isGooglePlayBinding);

                            JSONObject retAuth = getCallbackJson(dateTable);
                            unityCallback(retAuth);
                        }
                        break;

                    // Binding replaces uid and token and reports type Binding, but does not change
                    // sign-in state or the token time.
                    case BindindSuccess:
                        mNPGameUid = b.getString(NPPlayGameKeys.NPGameUid.toString());
                        mNPToken = b.getString(NPPlayGameKeys.TOKEN.toString());
                        isGooglePlayBinding = b.getBoolean(NPPlayGameKeys.IsGooglePlayBinding.toString());

                        Hashtable dateTableBI = new Hashtable();
                        dateTableBI.put("code", 1);
                        dateTableBI.put("type", "Binding");
                        dateTableBI.put("uid", mNPGameUid);
                        dateTableBI.put("token", mNPToken);
                        dateTableBI.put("binding", isGooglePlayBinding);

                        JSONObject retSwitch = getCallbackJson(dateTableBI);
                        unityCallback(retSwitch);


                        break;

                    // A successful switch replaces uid and token and reports type Switch; like
                    // binding it leaves mIsSignIn and mTokenTime unchanged.
                    case SwitchAccountSuccess:
                        mNPGameUid = b.getString(NPPlayGameKeys.NPGameUid.toString());
                        mNPToken = b.getString(NPPlayGameKeys.TOKEN.toString());
                        isGooglePlayBinding = b.getBoolean(NPPlayGameKeys.IsGooglePlayBinding.toString());

                        Hashtable dateTableA = new Hashtable();
                        dateTableA.put("code", 1);
                        dateTableA.put("type", "Switch");
                        dateTableA.put("uid", mNPGameUid);
                        dateTableA.put("token", mNPToken);
                        dateTableA.put("binding", isGooglePlayBinding);

                        JSONObject retSwitchA = getCallbackJson(dateTableA);
                        unityCallback(retSwitchA);
                        break;

                    // Switch failure and dialog close are told apart by code, -1 for an error and
                    // 0 for a close.
                    case SwitchAccountError:
                        Hashtable dateTableB = new Hashtable();
                        dateTableB.put("code", -1);
                        dateTableB.put("info", "Switch error");

                        JSONObject retSwitchB = getCallbackJson(dateTableB);
                        unityCallback(retSwitchB);
                        break;

                    // Closing the switch-and-bind dialog reports code 0 with "Switch Failed".
                    case SwitchBindDialogClose:
                        Hashtable dateTableC = new Hashtable();
                        dateTableC.put("code", 0);
                        dateTableC.put("info", "Switch Failed");

                        JSONObject retSwitchC = getCallbackJson(dateTableC);
                        unityCallback(retSwitchC);
                        break;

                    // Transfer success replaces uid and token and reports them with "Transfer
                    // Success"; closing the transfer dialog reports code 0 instead.
                    case AccountTransferSuccess:
                        mNPGameUid = b.getString(NPPlayGameKeys.NPGameUid.toString());
                        mNPToken = b.getString(NPPlayGameKeys.TOKEN.toString());
                        isGooglePlayBinding = b.getBoolean(NPPlayGameKeys.IsGooglePlayBinding.toString());

                        Hashtable dateTableD = new Hashtable();
                        dateTableD.put("code", 1);
                        dateTableD.put("info", "Transfer Success");
                        dateTableD.put("uid", mNPGameUid);
                        dateTableD.put("token", mNPToken);
                        dateTableD.put("binding", isGooglePlayBinding);

                        JSONObject retSwitchD = getCallbackJson(dateTableD);
                        unityCallback(retSwitchD);
                        break;

                    case AccountTransferDialogClose:
                        Hashtable dateTableE = new Hashtable();
                        dateTableE.put("code", 0);
                        dateTableE.put("info", "Transfer Failed");

                        JSONObject retSwitchE = getCallbackJson(dateTableE);
                        unityCallback(retSwitchE);
                        break;

                    // Informal login updates uid and token like the other account events but
                    // replies only to the informal-login target, with its own -99 fallback.
                    case InformalLoginSuccess:
                        mNPGameUid = b.getString(NPPlayGameKeys.NPGameUid.toString());
                        mNPToken = b.getString(NPPlayGameKeys.TOKEN.toString());
                        isGooglePlayBinding = b.getBoolean(NPPlayGameKeys.IsGooglePlayBinding.toString());

                        Hashtable dateTableInformal = new Hashtable();
                        dateTableInformal.put("code", 1);
                        dateTableInformal.put("type", "InformalLogin");
                        dateTableInformal.put("uid", mNPGameUid);
                        dateTableInformal.put("token", mNPToken);
                        dateTableInformal.put("binding", isGooglePlayBinding);

                        JSONObject retSwitchInfo = getCallbackJson(dateTableInformal);

                        // Only report when a listener has been registered from Unity
                        if (mInformalLoginUnityGameObjectName != null && mInformalLoginUnityFuncName != null
                                && !mInformalLoginUnityGameObjectName.isEmpty() && !mInformalLoginUnityFuncName.isEmpty()) {

                            try {
                                UnityPlayer.UnitySendMessage(mInformalLoginUnityGameObjectName, mInformalLoginUnityFuncName, retSwitchInfo.toString());
                            }
                            catch (Exception e)
                            {
                                UnityPlayer.UnitySendMessage(mInformalLoginUnityGameObjectName, mInformalLoginUnityFuncName,"{code:-99, info:\"\"}");
                            }


                        }
                        break;
                }
            }
        });

    }


}
