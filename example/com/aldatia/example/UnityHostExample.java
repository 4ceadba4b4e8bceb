/*
 * The Unity host example. Under Robolectric it does Unity's part and the device's part: it sets up
 * the device (a Play Store package, the Play billing stand-in, the payment-server stand-in), starts
 * LaunchActivity, then makes each Unity call of a calls file, one per line:
 *   nsNewClient_Method arg1 arg2 ...   (int, String, String[] as a,b,c, Map as k=v;k=v)
 *   click Text                         (taps that button or list item in the dialog on screen)
 * Every message sent back to Unity is printed by the Unity stand-in.
 * Run: mvn -B -q test -Dtest=UnityHostExample -Dcalls=example/calls.txt
 */
package com.aldatia.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.aldatia.niceplaygb.AldaTiaGBillingV3;
import com.aldatia.niceplaygb.NPGBAIDLHelper;
import com.aldatia.niceplaygb.NPGBServerUtilitiesV3;
import com.aldatia.sdk.android.LaunchActivity;
import com.aldatia.standin.PaymentServer;
import com.aldatia.standin.PlayBillingService;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /**
     * Must equal the action IabHelper.startSetup binds with; the shadow only resolves a bind whose
     * action and package match.
     */
    public static final String BILLING_BIND = "com.android.vending.billing.InAppBillingService.BIND";
    /**
     * Created by the first setUpDevice and reused by later ones, so the server and its URLs stay
     * the same across calls.
     */
    public static PaymentServer paymentServer;

    /**
     * The device's part: the Play Store installed, its billing service (the stand-in, with two
     * products) bound for the billing intent, and the payment and shop servers' URLs on this machine.
     */
    public static PlayBillingService setUpDevice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.applicationInfo = new ApplicationInfo();
        store.applicationInfo.packageName = store.packageName;
        shadowOf(app.getPackageManager()).installPackage(store);
        PlayBillingService billing = new PlayBillingService(app);
        billing.addProduct("gem_30", "inapp", "NT$30", "TWD");
        billing.addProduct("vip_month", "subs", "NT$150", "TWD");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(BILLING_BIND).setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), billing);
        if (paymentServer == null) {
            paymentServer = new PaymentServer();
        }
        pointPaymentServerAt(paymentServer);
        // Starts with no messages from an earlier run.
        UnityPlayer.messages.clear();
        return billing;
    }

    public static void pointPaymentServerAt(PaymentServer server) {
        NPGBServerUtilitiesV3.TradeInfoUrl = server.url("/IAP/MobileCreate");
        NPGBServerUtilitiesV3.VerifyReceiptUrl = server.url("/IAP/MobileReceipt");
        NPGBServerUtilitiesV3.DebugLogUrl = server.url("/IAP/DebugLog");
        NPGBAIDLHelper.NINES_PURCHASE_URL = server.url("/api/Google/Purchase");
    }

    @Test
    public void run() throws Exception {
        setUpDevice();
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        ActivityController<AldaTiaGBillingV3> billing = null;
        Intent billingIntent = null;
        // The path comes from the system property "calls", default example/calls.txt. Blank lines
        // and lines starting with # are skipped.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            if (line.startsWith("click ")) {
                // Drops the six characters of "click ".
                click(line.substring(6));
            } else {
                // Words split on whitespace, so a single argument can never contain a space.
                call(launch, line.split("\\s+"));
            }
            // Posted work must run before checking for a started activity.
            settle();
            // Robolectric only records started activities, so the billing activity is built here
            // from the same intent. Any other started activity is taken off the queue and ignored.
            ShadowActivity.IntentForResult started = shadowOf(launch).getNextStartedActivityForResult();
            if (started != null && started.intent.getComponent().getClassName().equals(AldaTiaGBillingV3.class.getName())) {
                billingIntent = started.intent;
                billing = Robolectric.buildActivity(AldaTiaGBillingV3.class, billingIntent).setup();
            }
            // Tried after every line until the billing activity finishes, so one purchase can span
            // several click lines.
            if (billing != null && finishBilling(launch, billingIntent, billing)) {
                billing = null;
            }
        }
    }

    /** Calls a LaunchActivity method by name, converting each argument to its parameter's type. */
    public static void call(LaunchActivity launch, String[] words) throws Exception {
        // The first public method with that name and argument count wins. getMethods has no set
        // order, so same-arity overloads are ambiguous.
        for (Method method : LaunchActivity.class.getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (method.getName().equals(words[0]) && types.length == words.length - 1) {
                Object[] args = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    args[i] = convert(types[i], words[i + 1]);
                }
                method.invoke(launch, args);
                return;
            }
        }
        throw new IllegalArgumentException("LaunchActivity has no " + words[0] + " with " + (words.length - 1) + " arguments");
    }

    private static Object convert(Class<?> type, String word) {
        if (type == int.class) {
            return Integer.parseInt(word);
        }
        if (type == String[].class) {
            // "a,b,c" becomes {"a", "b", "c"}.
            return word.split(",");
        }
        if (type == Map.class) {
            Map<String, String> table = new HashMap<String, String>();
            // "k=v;x=y=z" becomes {k=v, x="y=z"}: each pair splits at its first '='. A pair
            // without '=' throws StringIndexOutOfBoundsException.
            for (String pair : word.split(";")) {
                table.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
            }
            return table;
        }
        // Every other parameter type gets the word as a String.
        return word;
    }

    /**
     * Waits (bounded) for the billing activity to finish; once it has, hands its result back to
     * LaunchActivity, destroys it and returns true.
     */
    public static boolean finishBilling(LaunchActivity launch, Intent billingIntent,
            ActivityController<AldaTiaGBillingV3> billing) throws Exception {
        AldaTiaGBillingV3 running = billing.get();
        // waitUntil gives up after 15 s without error, so the state is checked again here.
        waitUntil(running::isFinishing);
        if (!running.isFinishing()) {
            return false;
        }
        // Delivers the result as onActivityResult would.
        shadowOf(launch).receiveResult(billingIntent, shadowOf(running).getResultCode(), shadowOf(running).getResultIntent());
        billing.pause().stop().destroy();
        settle();
        return true;
    }

    /** Taps the button or list item with this text in the newest dialog on screen that has it. */
    public static void click(String text) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Newest first, skipping dialogs already dismissed.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && clickIn(shown.get(i).getWindow().getDecorView(), text)) {
                settle();
                return;
            }
        }
        throw new IllegalStateException("No dialog on screen shows " + text);
    }

    private static boolean clickIn(View view, String text) {
        // List items match on String.valueOf of the adapter item. Position and id are both the
        // index.
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getCount(); i++) {
                if (String.valueOf(list.getItemAtPosition(i)).equals(text)) {
                    return list.performItemClick(null, i, i);
                }
            }
        }
        // Only visible TextViews with a click listener match, so a Button matches but a dialog's
        // message text does not.
        if (view instanceof TextView && view.isShown() && view.hasOnClickListeners()
                && ((TextView) view).getText().toString().equals(text)) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickIn(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Runs main-looper work, and waits (bounded) for background work, until all is quiet. */
    public static void settle() {
        // Done once the main looper is idle on 10 checks in a row, about 200 ms at 20 ms each.
        // This gives background threads time to post. Stops after 15 s either way.
        int quiet = 0;
        long end = System.currentTimeMillis() + 15000;
        while (quiet < 10 && System.currentTimeMillis() < end) {
            quiet = shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
            shadowOf(Looper.getMainLooper()).idle();
            sleep();
        }
    }

    /** Runs main-looper work until the condition holds, for 15 s at most. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep();
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set for the caller.
            Thread.currentThread().interrupt();
        }
    }
}
