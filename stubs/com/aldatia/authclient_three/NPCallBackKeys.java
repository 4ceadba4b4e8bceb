/* Stand-in for the sign-in SDK's event codes. */
package com.aldatia.authclient_three;

public enum NPCallBackKeys {
    NPSignInSuccess(1),
    GooglePlaySignInSuccess(2),
    PermissionsDenied(3),
    BindindSuccess(4),
    SwitchAccountSuccess(5),
    SwitchAccountError(6),
    SwitchBindDialogClose(7),
    AccountTransferSuccess(8),
    AccountTransferDialogClose(9),
    InformalLoginSuccess(10);

    public final int code;

    NPCallBackKeys(int code) {
        this.code = code;
    }

    public static NPCallBackKeys valueOf(int code) {
        for (NPCallBackKeys key : values()) {
            if (key.code == code) {
                return key;
            }
        }
        return null;
    }
}
