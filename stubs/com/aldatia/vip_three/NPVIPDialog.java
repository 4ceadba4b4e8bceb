/* Stand-in for the VIP module's dialog listener. */
package com.aldatia.vip_three;

public class NPVIPDialog {
    public interface OnVIPBindingListener {
        void onEvent(int code, String info);
    }
}
