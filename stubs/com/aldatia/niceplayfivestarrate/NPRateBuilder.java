/* Stand-in for the maker's five-star rating dialog: 1 to 5 stars, or "Later". */
package com.aldatia.niceplayfivestarrate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class NPRateBuilder {
    public interface OnFiveStarDialogListener {
        void onEvent(int code, int select, String message);
    }

    private final Activity activity;
    private OnFiveStarDialogListener listener;

    public NPRateBuilder(Activity activity, int orientation, String appid, String serverID, String roleID) {
        this.activity = activity;
    }

    public NPRateBuilder setFiveStarDialogListener(OnFiveStarDialogListener listener) {
        this.listener = listener;
        return this;
    }

    public AlertDialog create() {
        final String[] stars = {"1 star", "2 stars", "3 stars", "4 stars", "5 stars"};
        return new AlertDialog.Builder(activity)
                .setTitle("Rate this game")
                .setItems(stars, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onEvent(1, which + 1, "rated " + stars[which]);
                    }
                })
                .setNegativeButton("Later", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onEvent(0, 0, "later");
                    }
                })
                .create();
    }
}
