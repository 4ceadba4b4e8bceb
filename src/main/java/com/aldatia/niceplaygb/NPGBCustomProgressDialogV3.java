/*
 * Builds a spinner-and-text dialog in code, reachable only through createDialog; the text stays
 * empty until setMessage is called.
 */
package com.aldatia.niceplaygb;

import android.app.Dialog;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/** A dialog with a spinner and a message, shown while the purchase talks to its servers. */
public class NPGBCustomProgressDialogV3 extends Dialog {
	private final TextView messageView;

	private NPGBCustomProgressDialogV3(Context context) {
		super(context);
		LinearLayout layout = new LinearLayout(context);
		layout.setPadding(40, 40, 40, 40);
		// Spinner and text sit side by side in the layout's default horizontal order, with the
		// text's left padding keeping them apart.
		layout.addView(new ProgressBar(context));
		messageView = new TextView(context);
		messageView.setPadding(30, 0, 0, 0);
		layout.addView(messageView);
		setContentView(layout);
	}

	public static NPGBCustomProgressDialogV3 createDialog(Context context) {
		return new NPGBCustomProgressDialogV3(context);
	}

	public void setMessage(String message) {
		messageView.setText(message);
	}
}
