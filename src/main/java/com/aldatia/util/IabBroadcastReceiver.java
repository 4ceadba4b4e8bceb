/*
 * Calls its listener's receivedBroadcast for each broadcast delivered to it, ignoring what the
 * intent holds.
 */
package com.aldatia.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Hands the store's purchases-updated broadcast on to its listener. */
public class IabBroadcastReceiver extends BroadcastReceiver {

	public interface IabBroadcastListener {
		void receivedBroadcast();
	}

	private final IabBroadcastListener listener;

	public IabBroadcastReceiver(IabBroadcastListener listener) {
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The listener must be non-null, or each delivery throws here.
		listener.receivedBroadcast();
	}
}
