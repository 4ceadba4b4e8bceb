/*
 * Builds a dialog in code from a vertical layout that holds a message text and an OK button;
 * setMessage fills the text, and a listener set later runs when OK is tapped.
 */
package com.aldatia.niceplaygb;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** A dialog with a message and one "OK" button, which dismisses it and calls the listener. */
public class NPGBCustomDialogV3 extends Dialog {
	private final TextView messageView;
	private View.OnClickListener confirmListener;

	public NPGBCustomDialogV3(Context context) {
		super(context);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(40, 40, 40, 40);
		messageView = new TextView(context);
		layout.addView(messageView);
		Button confirm = new Button(context);
		confirm.setText("OK");
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismissal comes first, so the dialog closes even when no listener was set; the
				// listener is read at tap time, so it can be set after the dialog is shown.
				dismiss();
				if (confirmListener != null) {
					confirmListener.onClick(v);
				}
			}
		});
		layout.addView(confirm);
		setContentView(layout);
	}

	public void setMessage(String message) {
		messageView.setText(message);
	}

	public void setCustomDialogConfirmListener(View.OnClickListener listener) {
		confirmListener = listener;
	}
}
