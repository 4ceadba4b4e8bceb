/* Stand-in for the sign-in SDK's Bundle keys: each name is its key. */
package com.aldatia.authclient_three;

public enum NPPlayGameKeys {
    ICONIMAGEURL, DISPLAYNAME, NPGameUid, TOKEN, IsGooglePlayBinding
}
