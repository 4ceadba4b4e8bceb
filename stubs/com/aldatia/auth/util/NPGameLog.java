/* Stand-in for the sign-in SDK's log switch. */
package com.aldatia.auth.util;

public class NPGameLog {
    public static boolean debugMode;

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }
}
