/*
 * Stand-in for the maker's tool list module: the web account login of the signed-in guest account
 * (once it is bound) and the custom rating dialog.
 */
package com.aldatia.niceplaytoollist;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.aldatia.authclient_three.NPPlayGameSDK;

import java.util.UUID;

public class NPToolList {
    public interface onToolListListener {
        void onEvent(int code, String error, Bundle b);
    }

    public enum CustomDialogCode {
        Rating, Service, Cancel
    }

    public interface onCustomDialogListener {
        void onDialogClick(CustomDialogCode clickCode);
    }

    /** -11 while the signed-in account is not bound; then 1 with its web account, made once. */
    public void getWebAccountLogin(Activity activity, String appid, String appkey, onToolListListener listener) {
        SharedPreferences account = activity.getSharedPreferences(NPPlayGameSDK.ACCOUNT_PREFS, Context.MODE_PRIVATE);
        if (!account.getBoolean("bound", false)) {
            listener.onEvent(-11, "account not bound", new Bundle());
            return;
        }
        String uid = account.getString("uid", "");
        if (!account.contains("web_password_" + uid)) {
            account.edit().putString("web_password_" + uid, UUID.randomUUID().toString().substring(0, 8)).commit();
        }
        Bundle b = new Bundle();
        b.putString(AldaTiaToolKeys.Account.toString(), "np" + uid);
        b.putString(AldaTiaToolKeys.Password.toString(), account.getString("web_password_" + uid, ""));
        listener.onEvent(1, "", b);
    }

    public static class RateBuilder {
        private final Activity activity;
        private int ratingImage = -1, serviceImage = -1, cancelImage = -1, bannerImage = -1, dialogImage = -1;
        private String ratingTxt = "", serviceTxt = "", cancelTxt = "";
        private int textColor = -1, textSize = -1;
        private onCustomDialogListener listener;

        public RateBuilder(Activity activity, int orientation, String appid, String serverID, String roleID) {
            this.activity = activity;
        }

        public RateBuilder setRatingButtonImage(int id) { ratingImage = id; return this; }
        public RateBuilder setServiceButtonImage(int id) { serviceImage = id; return this; }
        public RateBuilder setCancelButtonImage(int id) { cancelImage = id; return this; }
        public RateBuilder setBannerImage(int id) { bannerImage = id; return this; }
        public RateBuilder setDialogBackgroundImage(int id) { dialogImage = id; return this; }
        public RateBuilder setRatingButtonTxt(String text) { ratingTxt = text; return this; }
        public RateBuilder setServiceButtonTxt(String text) { serviceTxt = text; return this; }
        public RateBuilder setCancelButtonTxt(String text) { cancelTxt = text; return this; }
        public RateBuilder setButtonTextColor(int color) { textColor = color; return this; }
        public RateBuilder setButtonTextSize(int size) { textSize = size; return this; }
        public RateBuilder setCustomDialogListener(onCustomDialogListener listener) { this.listener = listener; return this; }

        /** Image ids of -1, and a text colour or size of -1, leave the defaults. */
        public Dialog create() {
            Dialog dialog = new Dialog(activity);
            LinearLayout layout = new LinearLayout(activity);
            layout.setOrientation(LinearLayout.VERTICAL);
            if (dialogImage != -1) {
                layout.setBackgroundResource(dialogImage);
            }
            if (bannerImage != -1) {
                ImageView banner = new ImageView(activity);
                banner.setImageResource(bannerImage);
                layout.addView(banner);
            }
            layout.addView(button(dialog, ratingTxt, "Rate", ratingImage, CustomDialogCode.Rating));
            layout.addView(button(dialog, serviceTxt, "Service", serviceImage, CustomDialogCode.Service));
            layout.addView(button(dialog, cancelTxt, "Cancel", cancelImage, CustomDialogCode.Cancel));
            dialog.setContentView(layout);
            return dialog;
        }

        private Button button(final Dialog dialog, String text, String defaultText, int image, final CustomDialogCode code) {
            Button button = new Button(activity);
            button.setText(text.isEmpty() ? defaultText : text);
            if (image != -1) {
                button.setBackgroundResource(image);
            }
            if (textColor != -1) {
                button.setTextColor(textColor);
            }
            if (textSize != -1) {
                button.setTextSize(textSize);
            }
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onDialogClick(code);
                    }
                }
            });
            return button;
        }
    }
}
