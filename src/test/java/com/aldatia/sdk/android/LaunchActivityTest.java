/*
 * Exercises LaunchActivity's nsNewClient_ calls and checks what reaches Unity or the device: the
 * JSON sent to a game object and method, dialogs answered through click, log lines, preferences,
 * notifications, alarms and the clipboard. The SDK singleton's private fields are read, and its
 * callback listener invoked, through reflection, so renaming those fields breaks the tests.
 * ageToken makes the cached token stale, which turns an auth call into a refresh that answers only
 * after settle. nsNewClient_RefreshToken leaves the player signed out for the tests that need that
 * state.
 */
package com.aldatia.sdk.android;

import static com.aldatia.example.UnityHostExample.click;
import static com.aldatia.example.UnityHostExample.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.aldatia.authclient_three.NPCallBackKeys;
import com.aldatia.authclient_three.NPPlayGameKeys;
import com.aldatia.authclient_three.NPPlayGameSDK;
import com.aldatia.example.UnityHostExample;
import com.unity3d.player.UnityPlayer;

import java.security.Permission;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {
    private LaunchActivity launch;
    /**
     * The shared NPPlayGameSDK instance, whose private fields the tests read.
     */
    private NPPlayGameSDK sdk;

    @Before
    public void start() throws Exception {
        UnityHostExample.setUpDevice();
        launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        sdk = NPPlayGameSDK.getInstance();
    }

    private int messageCount() {
        return UnityPlayer.messages.size();
    }

    /** The last message Unity received, checked to have gone to that target. */
    private JSONObject last(String gameObject, String method) throws Exception {
        // Each message is gameObject, method and payload; the target is compared as one joined
        // string, so a mismatch shows both parts.
        String[] message = UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
        assertEquals(gameObject + "." + method, message[0] + "." + message[1]);
        return new JSONObject(message[2]);
    }

    private void sdkEvent(NPCallBackKeys key, Bundle b) {
        // Takes the SDK's registered listener from its private field and calls it the way the SDK
        // would, with the key's code and the given bundle, so callbacks can be raised without a
        // real sign-in.
        NPPlayGameSDK.onNPServiceListener listener = ReflectionHelpers.getField(sdk, "listener");
        listener.event("test", key.code, "", b);
    }

    private void ageToken() {
        // Sets the token time three minutes back, which these tests rely on to make the next auth
        // call refresh the token instead of answering from cache.
        Timestamp old = new Timestamp(System.currentTimeMillis() - 3 * 60 * 1000);
        ReflectionHelpers.setField(launch, "mTokenTime", old);
    }

    @Test
    public void startReadsAppIdAndKeyAndSignsIn() throws Exception {
        assertEquals("sample-app-id", ReflectionHelpers.getField(launch, "mAppid"));
        assertEquals("sample-app-key", ReflectionHelpers.getField(launch, "mAppKey"));
        // The SDK must have been configured at start-up with login request code 54768 and with
        // CAMERA as the first requested permission.
        assertEquals(54768, (int) ReflectionHelpers.getField(sdk, "loginRequestCode"));
        String[] permissions = ReflectionHelpers.getField(sdk, "permissions");
        assertEquals("android.permission.CAMERA", permissions[0]);

        launch.nsNewClient_Auth("Game", "OnAuth", "eng");
        // A fresh start answers code 1 with a 12-character uid and a token; this cached answer has
        // no binding field, unlike a refreshed answer.
        JSONObject auth = last("Game", "OnAuth");
        assertEquals(1, auth.getInt("code"));
        assertEquals(12, auth.getString("uid").length());
        assertFalse(auth.getString("token").isEmpty());
        assertFalse(auth.has("binding"));
    }

    @Test
    public void languageIndexIsMappedForTheSdk() {
        // Expected SDK language for each index: 0, 1 and 2 keep their value, 4 and 5 become 3 and
        // 4, and 3 and 6 fall back to 0; passing KR to auth then sets 3.
        int[] expected = {0, 1, 2, 0, 3, 4, 0};
        for (int index = 0; index < expected.length; index++) {
            launch.nsNewClient_SetLanguage(index);
            assertEquals("index " + index, expected[index], (int) ReflectionHelpers.getField(sdk, "language"));
        }
        launch.nsNewClient_Auth("Game", "OnAuth", "KR");
        assertEquals(3, (int) ReflectionHelpers.getField(sdk, "language"));
    }

    @Test
    public void authAnswersFromCacheOrAfterARefresh() throws Exception {
        Bundle google = new Bundle();
        google.putString(NPPlayGameKeys.DISPLAYNAME.toString(), "Player One");
        google.putString(NPPlayGameKeys.ICONIMAGEURL.toString(), "content://photo");
        // Raises the sign-in success event with a display name and a photo, which the next cached
        // auth answer must carry.
        sdkEvent(NPCallBackKeys.GooglePlaySignInSuccess, google);
        launch.nsNewClient_Auth("Game", "OnAuth", "eng");
        JSONObject cached = last("Game", "OnAuth");
        assertEquals("Player One", cached.getString("name"));
        assertEquals("content://photo", cached.getString("photo"));

        ageToken();
        int before = messageCount();
        // With the token aged, auth sends nothing at once; the refreshed answer arrives after
        // settle with the same uid, a new token and binding false.
        launch.nsNewClient_Auth("Game", "OnAuth", "eng");
        assertEquals(before, messageCount());
        settle();
        JSONObject refreshed = last("Game", "OnAuth");
        assertEquals(1, refreshed.getInt("code"));
        assertEquals(cached.getString("uid"), refreshed.getString("uid"));
        assertFalse(cached.getString("token").equals(refreshed.getString("token")));
        assertFalse(refreshed.getBoolean("binding"));
    }

    @Test
    public void authBeforeSignInIsALoginError() throws Exception {
        launch.nsNewClient_RefreshToken();
        launch.nsNewClient_Auth("Game", "OnAuth", "eng");
        JSONObject auth = last("Game", "OnAuth");
        assertEquals(-1, auth.getInt("code"));
        assertEquals("Login Error", auth.getString("info"));
    }

    @Test
    public void deniedPermissionIsAnsweredOnlyWhileARefreshWaits() throws Exception {
        int before = messageCount();
        // A denied permission while no refresh is waiting sends nothing, even after settle.
        launch.onRequestPermissionsResult(1, new String[]{"android.permission.CAMERA"},
                new int[]{PackageManager.PERMISSION_DENIED});
        settle();
        assertEquals(before, messageCount());

        ageToken();
        launch.nsNewClient_Auth("Game", "OnAuth", "eng");
        // While the aged-token refresh waits, a PermissionsDenied event answers Login Error at
        // once, and the count after settle shows the refresh adds no second answer.
        sdkEvent(NPCallBackKeys.PermissionsDenied, new Bundle());
        assertEquals("Login Error", last("Game", "OnAuth").getString("info"));
        settle();
        assertEquals(before + 1, messageCount());
    }

    @Test
    public void switchBindAndWebLogin() throws Exception {
        launch.nsNewClient_Auth("Game", "OnAuth", "eng");
        String uid = last("Game", "OnAuth").getString("uid");

        launch.nsNewClient_WebLogin("Game", "OnWeb");
        // Web login before the account is bound answers -11.
        assertEquals(-11, last("Game", "OnWeb").getInt("code"));

        launch.nsNewClient_switchAndBindAcc("Game", "OnAccount");
        // Bind keeps the uid and sets binding to true; web login then answers 1 with the account
        // np plus that uid.
        click("Bind");
        JSONObject bound = last("Game", "OnAccount");
        assertEquals("Binding", bound.getString("type"));
        assertEquals(uid, bound.getString("uid"));
        assertTrue(bound.getBoolean("binding"));

        launch.nsNewClient_WebLogin("Game", "OnWeb");
        JSONObject web = last("Game", "OnWeb");
        assertEquals(1, web.getInt("code"));
        assertEquals("np" + uid, web.getString("account"));
        assertFalse(web.getString("password").isEmpty());

        launch.nsNewClient_switchAndBindAcc("Game", "OnAccount");
        // Switch gives a new, unbound uid, which later auth calls return.
        click("Switch");
        JSONObject switched = last("Game", "OnAccount");
        assertEquals("Switch", switched.getString("type"));
        assertFalse(uid.equals(switched.getString("uid")));
        assertFalse(switched.getBoolean("binding"));
        launch.nsNewClient_Auth("Game", "OnAuth", "eng");
        assertEquals(switched.getString("uid"), last("Game", "OnAuth").getString("uid"));

        launch.nsNewClient_switchAndBindAcc("Game", "OnAccount");
        click("Close");
        assertEquals("Switch Failed", last("Game", "OnAccount").getString("info"));

        // A SwitchAccountError event is answered on the last target given to
        // nsNewClient_switchAndBindAcc.
        sdkEvent(NPCallBackKeys.SwitchAccountError, new Bundle());
        assertEquals("Switch error", last("Game", "OnAccount").getString("info"));
    }

    @Test
    public void transferAccount() throws Exception {
        launch.nsNewClient_TransferAccount("Game", "OnTransfer", "player-7", "42");
        // The transfer dialog's message must name the account; Transfer answers success with a
        // 12-character uid, and Close answers failure.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("player-7"));
        click("Transfer");
        JSONObject transferred = last("Game", "OnTransfer");
        assertEquals("Transfer Success", transferred.getString("info"));
        assertEquals(12, transferred.getString("uid").length());

        launch.nsNewClient_TransferAccount("Game", "OnTransfer", "player-7", "42");
        click("Close");
        assertEquals("Transfer Failed", last("Game", "OnTransfer").getString("info"));
    }

    @Test
    public void toolListInformalLoginAndVipGoToTheirOwnTargets() throws Exception {
        launch.nsNewClient_SetToolListInfo("role-3", "server-9");
        launch.nsNewClient_ShowToolList();
        assertEquals("Role role-3 / Server server-9",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        int before = messageCount();
        // Login sends nothing while no informal-login listener is set.
        click("Login");
        assertEquals(before, messageCount());

        launch.nsNewClient_Auth("Game", "OnAuth", "eng");
        String uid = last("Game", "OnAuth").getString("uid");
        // Once both listeners are set, Login answers InformalLogin with the current uid to
        // Login.OnInformal, and VIP answers code 1 to Vip.OnToolVip, not to the auth target.
        launch.nsNewClient_setInformalLoginListener("Login", "OnInformal");
        launch.nsNewClient_ToollistVIPCallback("Vip", "OnToolVip");
        launch.nsNewClient_ShowToolList();
        click("Login");
        JSONObject informal = last("Login", "OnInformal");
        assertEquals("InformalLogin", informal.getString("type"));
        assertEquals(uid, informal.getString("uid"));

        launch.nsNewClient_ShowToolList();
        click("VIP");
        assertEquals(1, last("Vip", "OnToolVip").getInt("code"));
    }

    @Test
    public void vipDialogReportsBindingEvents() throws Exception {
        launch.nsNewClient_VIPDialog("Game", "OnVip", 1);
        // Bind answers 1 and Close answers 0.
        click("Bind");
        assertEquals(1, last("Game", "OnVip").getInt("code"));
        launch.nsNewClient_VIPDialog("Game", "OnVip", 1);
        click("Close");
        assertEquals(0, last("Game", "OnVip").getInt("code"));
    }

    @Test
    public void eventLogSendsEachTypeWithItsParameters() {
        // Each case is event type, comma-separated parameters and the expected line without UID.
        // STORE_COIN with 3,100 logs value 0.0 and currency TWD, while type 1 passes its own
        // currency and value.
        String[][] cases = {
                {"GAME_START", "s1", "EventGameStart ServerID=s1"},
                {"ROLE_CREATE", "warrior,s1", "EventRoleCreate ServerID=s1 Type=warrior"},
                {"MISSION", "main,done,m7", "EventMission MID=m7 Status=done Type=main"},
                {"GET_LEVEL", "lv,10", "EventGetLevel Amount=10 Type=lv"},
                {"STORE_COIN", "3,100", "EventGetStoreCoin value=0.0 Amount=100 Currency=TWD Type=3"},
                {"STORE_COIN", "1,100,USD,0.99", "EventGetStoreCoin value=0.99 Amount=100 Currency=USD Type=1"},
                {"GAME_COIN", "gold,5", "EventGetGameCoin Amount=5 Type=gold"},
                {"PURCHASE_ITEM", "pack,2,i9", "EventItemPurchase Amount=2 ItemID=i9 Type=pack"},
                {"USE_ITEM", "i9,1", "EventItemUse Amount=1 ItemID=i9"},
                {"GAME_QUIT", "x", "EventGameQuit"},
                {"GAME_RESUME", "x", "EventGameResume"},
                {"REGISTRATION", "google", "EventRegistration Registrationway=google"},
                {"DAILY_CHECK", "7", "EventDailyCheck Amount=7"},
                {"FIRST_PAY", "100,TWD,30", "EventFirstPay value=30.0 Amount=100 Currency=TWD"},
        };
        String uid = ReflectionHelpers.getField(launch, "mNPGameUid");
        for (String[] c : cases) {
            // Clearing the log first makes entry 0 the line for this case alone.
            ShadowLog.clear();
            launch.nsNewClient_AldaTiaEventLog(c[0], c[1].split(","));
            String logged = ShadowLog.getLogsForTag("AldaTiaEvent").get(0).msg;
            // Lines are compared as sorted word sets, so parameter order does not matter; only the
            // expected side gets the UID added.
            assertEquals(c[0], sortedLine(c[2], uid), sortedLine(logged, null));
        }
        ShadowLog.clear();
        // STORE_COIN type 1 without a currency and value, and GAME_START without a server, must
        // log nothing.
        launch.nsNewClient_AldaTiaEventLog("STORE_COIN", new String[]{"1", "100"});
        launch.nsNewClient_AldaTiaEventLog("GAME_START", new String[0]);
        assertTrue(ShadowLog.getLogsForTag("AldaTiaEvent").isEmpty());
    }

    /** The logged line's words in order, with the UID parameter added to every event that has parameters. */
    private static String sortedLine(String line, String uid) {
        // For example, "EventGetLevel Amount=10 Type=lv" with uid u becomes [Amount=10,
        // EventGetLevel, Type=lv, UID=u]; EventGameQuit has no = and gets no UID, and the TreeSet
        // also drops repeated words.
        TreeSet<String> words = new TreeSet<String>(Arrays.asList(line.split(" ")));
        if (uid != null && line.contains("=")) {
            words.add("UID=" + uid);
        }
        return words.toString();
    }

    @Test
    public void achievementsOnlyWhenSignedIn() {
        // A step of -1 unlocks the achievement outright, and other values record progress; the
        // later 0 leaves the recorded 5 in place.
        launch.nsNewClient_AchievementUnlock("first_win", -1);
        launch.nsNewClient_AchievementUnlock("kills", 5);
        launch.nsNewClient_AchievementUnlock("kills", 0);
        Set<String> unlocked = ReflectionHelpers.getField(sdk, "unlocked");
        Map<String, Integer> progress = ReflectionHelpers.getField(sdk, "progress");
        assertTrue(unlocked.contains("first_win"));
        assertEquals(5, (int) progress.get("kills"));

        launch.nsNewClient_RefreshToken();
        // After RefreshToken the player counts as signed out, so the unlock is ignored.
        launch.nsNewClient_AchievementUnlock("not_signed_in", -1);
        assertFalse(unlocked.contains("not_signed_in"));
    }

    @Test
    public void localNotificationsNowLaterAndCleared() {
        NotificationManager notifications = (NotificationManager) launch.getSystemService(Context.NOTIFICATION_SERVICE);
        AlarmManager alarms = (AlarmManager) launch.getSystemService(Context.ALARM_SERVICE);
        // A zero delay posts the notification at once.
        launch.nsNewClient_AddLocalNotification("Title now", "Message now", 0);
        assertEquals("Title now", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentTitle());

        long now = System.currentTimeMillis();
        // The alarm lands at least 3,000,000,000 ms ahead, so the delay is multiplied by 1000; the
        // 10-second window allows for the time the call takes.
        launch.nsNewClient_AddLocalNotification("Title later", "Message later", 3000000);
        long at = shadowOf(alarms).getNextScheduledAlarm().triggerAtTime;
        assertTrue(at >= now + 3000000000L && at < now + 3000010000L);

        // Clearing removes both the posted notifications and the scheduled alarm.
        launch.nsNewClient_ClearNotificationInfo();
        assertEquals(0, shadowOf(notifications).size());
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void pushRegistrationAndUnregistration() {
        launch.nsNewClient_RegisterGCM();
        // Registration stores registration_id in the AldaTiaGCM preferences, and unregistration
        // removes it.
        assertTrue(launch.getSharedPreferences("AldaTiaGCM", Context.MODE_PRIVATE).contains("registration_id"));
        launch.nsNewClient_UnregisterGCM();
        assertFalse(launch.getSharedPreferences("AldaTiaGCM", Context.MODE_PRIVATE).contains("registration_id"));
    }

    @Test
    public void supportCenterOpensOnlyWhenSignedIn() {
        // Language index 4 maps to 3, which the support dialog shows along with the app id, server
        // and role.
        launch.nsNewClient_SetLanguage(4);
        launch.nsNewClient_StartSupportCenter("server-2", "role-5");
        String shown = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertEquals("App: sample-app-id\nServer: server-2\nRole: role-5\nLanguage: 3", shown);

        // Resetting the latest dialog makes the null check prove that no dialog opened while the
        // player was signed out.
        ShadowAlertDialog.reset();
        launch.nsNewClient_RefreshToken();
        launch.nsNewClient_StartSupportCenter("server-2", "role-5");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void copyTextToClipboard() {
        launch.nsNewClient_CopyTextToClipboard("invite-code-123");
        ClipboardManager clipboard = (ClipboardManager) launch.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("invite-code-123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void fiveStarRating() throws Exception {
        launch.nsNewClient_NewStarRating("Game", "OnRate", 1, "s1", "r1");
        // Choosing 4 stars answers code 1 with selection 4; Later answers selection 0.
        click("4 stars");
        JSONObject rated = last("Game", "OnRate");
        assertEquals(1, rated.getInt("code"));
        assertEquals(4, rated.getInt("selection"));
        launch.nsNewClient_NewStarRating("Game", "OnRate", 1, "s1", "r1");
        click("Later");
        assertEquals(0, last("Game", "OnRate").getInt("selection"));
    }

    @Test
    public void customRatingDialogFromTheDataTable() throws Exception {
        // An empty image name answers -1, and an unknown name answers 0.
        assertEquals(-1, launch.getIDFromDrawable(""));
        assertEquals(0, launch.getIDFromDrawable("no_such_image"));
        Map<String, String> table = new HashMap<String, String>();
        table.put("ratingButtonTxt", "Rate us");
        table.put("bannerImageID", "no_such_image");
        table.put("color", "#FF112233");
        table.put("size", "18");
        // Each row is button text, expected code and expected info; every round opens a new dialog
        // from the same table, whose banner image does not exist.
        String[][] clicks = {{"Rate us", "1", "1"}, {"Service", "1", "2"}, {"Cancel", "0", "0"}};
        for (String[] c : clicks) {
            launch.nsNewClient_StarRating("Game", "OnCustomRate", 1, "s1", "r1", table);
            click(c[0]);
            JSONObject answer = last("Game", "OnCustomRate");
            assertEquals(c[0], Integer.parseInt(c[1]), answer.getInt("code"));
            assertEquals(c[0], Integer.parseInt(c[2]), answer.getInt("info"));
        }
    }

    @Test
    public void appsFlyerUninstallToken() {
        launch.nsNewClient_AFUninstall("fcm-token-1");
        // The token must be stored under afUninstallToken in that preferences file.
        assertEquals("fcm-token-1", launch.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE).getString("afUninstallToken", null));
    }

    @Test
    public void restartSetsARelaunchAlarmAndExits() {
        AlarmManager alarms = (AlarmManager) App.getInstance().getBaseContext().getSystemService(Context.ALARM_SERVICE);
        final int[] exitStatus = {-1};
        SecurityManager previous = System.getSecurityManager();
        // System.exit would end the test JVM, so this manager records the exit status and throws
        // instead; checkPermission is left empty so every other check, including restoring the
        // previous manager, is allowed.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus[0] = status;
                throw new SecurityException("exit");
            }
        });
        long now = System.currentTimeMillis();
        try {
            // The restart must call exit, which surfaces here as the SecurityException.
            assertThrows(SecurityException.class, launch::nsNewClient_RestartSelfApp);
        } finally {
            System.setSecurityManager(previous);
        }
        // The restart must exit with status 0, schedule an RTC alarm 1 to 2 seconds ahead that
        // relaunches LaunchActivity, and leave the activity finishing.
        assertEquals(0, exitStatus[0]);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.type);
        assertTrue(alarm.triggerAtTime >= now + 1000 && alarm.triggerAtTime < now + 2000);
        assertEquals(LaunchActivity.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertTrue(launch.isFinishing());
    }
}
