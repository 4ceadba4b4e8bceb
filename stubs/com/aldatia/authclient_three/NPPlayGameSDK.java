/*
 * Stand-in for the maker's sign-in SDK (its sign-in service can't be had here). It signs in this
 * device's guest account: a uid made once and kept in SharedPreferences, a fresh token on each
 * sign-in. Each account it sends is also kept, AES encrypted, in SharedPreferences DATA under
 * NPUID, where the billing module reads the signed-in uid. Its dialogs are plain AlertDialogs on
 * Unity's current activity, and every event reaches the listener on the main thread.
 */
package com.aldatia.authclient_three;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.aldatia.toollist_three.tool.OnToollistVIPListener;
import com.aldatia.vip_three.NPVIPDialog;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class NPPlayGameSDK {
    public interface onNPServiceListener {
        void event(String serviceName, int code, String info, Bundle b);
    }

    /** The SharedPreferences of the guest account, read by the tool list stand-in too. */
    public static final String ACCOUNT_PREFS = "NPPlayGameSDK";
    /** The key the billing module decrypts NPUID with. */
    private static final String OPENID_KEY = "YOUR_OPENID_KEY";

    private static NPPlayGameSDK instance;

    private onNPServiceListener listener;
    private OnToollistVIPListener toollistVIPListener;
    private String[] permissions;
    private String permissionReason;
    private int loginRequestCode;
    private int language;
    private String roleID = "";
    private String serverID = "";
    private final Set<String> unlocked = new HashSet<String>();
    private final Map<String, Integer> progress = new HashMap<String, Integer>();

    public static synchronized NPPlayGameSDK getInstance() {
        if (instance == null) {
            instance = new NPPlayGameSDK();
        }
        return instance;
    }

    public void setPlayGameServiceListener(onNPServiceListener listener) {
        this.listener = listener;
    }

    public void setGamePermission(String[] permissions, String reason) {
        this.permissions = permissions;
        this.permissionReason = reason;
    }

    /** The last step of the game's setup: the sign-in starts here. */
    public void setLoginRequestCode(int requestCode) {
        loginRequestCode = requestCode;
        refreshToken();
    }

    public void refreshToken() {
        send(NPCallBackKeys.NPSignInSuccess, "sign in success", account(guestUid()));
    }

    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                send(NPCallBackKeys.PermissionsDenied, "permissions denied", new Bundle());
                return;
            }
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void settingLanguage(int language) {
        this.language = language;
    }

    public void unlockAccomplishments(String key) {
        unlocked.add(key);
    }

    public void incrementAccomplishments(String key, int amount) {
        Integer before = progress.get(key);
        progress.put(key, (before == null ? 0 : before) + amount);
    }

    public void showSwitchAndBindDialog() {
        new AlertDialog.Builder(UnityPlayer.currentActivity)
                .setTitle("Account")
                .setPositiveButton("Switch", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        send(NPCallBackKeys.SwitchAccountSuccess, "switch success", account(newUid()));
                    }
                })
                .setNeutralButton("Bind", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        prefs().edit().putBoolean("bound", true).commit();
                        send(NPCallBackKeys.BindindSuccess, "binding success", account(guestUid()));
                    }
                })
                .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        send(NPCallBackKeys.SwitchBindDialogClose, "dialog closed", new Bundle());
                    }
                })
                .show();
    }

    public void showTransferCustomDialog(String playerID, String level) {
        new AlertDialog.Builder(UnityPlayer.currentActivity)
                .setTitle("Account transfer")
                .setMessage("Player ID: " + playerID + "\nLevel: " + level)
                .setPositiveButton("Transfer", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        send(NPCallBackKeys.AccountTransferSuccess, "transfer success", account(newUid()));
                    }
                })
                .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        send(NPCallBackKeys.AccountTransferDialogClose, "dialog closed", new Bundle());
                    }
                })
                .show();
    }

    public void showCustomerService(String appid, String serverid, String roleid, int language) {
        new AlertDialog.Builder(UnityPlayer.currentActivity)
                .setTitle("Customer service")
                .setMessage("App: " + appid + "\nServer: " + serverid + "\nRole: " + roleid + "\nLanguage: " + language)
                .setNegativeButton("Close", null)
                .show();
    }

    public void setToolListInfo(String roleID, String serverID) {
        this.roleID = roleID;
        this.serverID = serverID;
    }

    public void setToollistVIPListener(OnToollistVIPListener listener) {
        toollistVIPListener = listener;
    }

    public void showToolList() {
        new AlertDialog.Builder(UnityPlayer.currentActivity)
                .setTitle("Role " + roleID + " / Server " + serverID)
                .setItems(new String[]{"VIP", "Login"}, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            if (toollistVIPListener != null) {
                                toollistVIPListener.onEvent(1, "VIP");
                            }
                        } else {
                            send(NPCallBackKeys.InformalLoginSuccess, "informal login success", account(guestUid()));
                        }
                    }
                })
                .show();
    }

    public void showVIPDialog(Activity activity, int orientation, final NPVIPDialog.OnVIPBindingListener vipListener) {
        new AlertDialog.Builder(activity)
                .setTitle("VIP")
                .setPositiveButton("Bind", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        vipListener.onEvent(1, "Bind");
                    }
                })
                .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        vipListener.onEvent(0, "Close");
                    }
                })
                .show();
    }

    private SharedPreferences prefs() {
        return UnityPlayer.currentActivity.getSharedPreferences(ACCOUNT_PREFS, Context.MODE_PRIVATE);
    }

    /** This device's guest account, made on first use. */
    private String guestUid() {
        String uid = prefs().getString("uid", null);
        return uid == null ? newUid() : uid;
    }

    /** A new guest account, not bound. */
    private String newUid() {
        String uid = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        prefs().edit().putString("uid", uid).putBoolean("bound", false).commit();
        return uid;
    }

    private Bundle account(String uid) {
        storeSignedInUid(uid);
        Bundle b = new Bundle();
        b.putString(NPPlayGameKeys.NPGameUid.toString(), uid);
        b.putString(NPPlayGameKeys.TOKEN.toString(), UUID.randomUUID().toString());
        b.putBoolean(NPPlayGameKeys.IsGooglePlayBinding.toString(), prefs().getBoolean("bound", false));
        return b;
    }

    /** AES/CBC/PKCS5Padding, the key's first 16 UTF-8 bytes (zero padded) as key and IV, Base64. */
    private void storeSignedInUid(String uid) {
        try {
            byte[] key = Arrays.copyOf(OPENID_KEY.getBytes("UTF-8"), 16);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
            String npuid = Base64.encodeToString(cipher.doFinal(uid.getBytes("UTF-8")), Base64.DEFAULT);
            UnityPlayer.currentActivity.getSharedPreferences("DATA", Context.MODE_PRIVATE).edit().putString("NPUID", npuid).commit();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void send(final NPCallBackKeys key, final String info, final Bundle b) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                listener.event("NPPlayGameSDK", key.code, info, b);
            }
        });
    }
}
