/* Stand-in for the tool list's VIP listener. */
package com.aldatia.toollist_three.tool;

public interface OnToollistVIPListener {
    void onEvent(int code, String info);
}
