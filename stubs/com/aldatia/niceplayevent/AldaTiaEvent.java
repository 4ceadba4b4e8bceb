/*
 * Stand-in for the maker's analytics module: each event is logged on one line under the tag
 * "AldaTiaEvent", with its value and parameters.
 */
package com.aldatia.niceplayevent;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class AldaTiaEvent {
    private static final String TAG = "AldaTiaEvent";

    public AldaTiaEvent(Context context) {
    }

    public void logEvent(String name) {
        Log.i(TAG, name);
    }

    public void logEvent(String name, Bundle parameters) {
        Log.i(TAG, name + describe(parameters));
    }

    public void logEvent(String name, double value, Bundle parameters) {
        Log.i(TAG, name + " value=" + value + describe(parameters));
    }

    private static String describe(Bundle parameters) {
        StringBuilder line = new StringBuilder();
        for (String key : new java.util.TreeSet<String>(parameters.keySet())) {
            line.append(' ').append(key).append('=').append(parameters.get(key));
        }
        return line.toString();
    }
}
