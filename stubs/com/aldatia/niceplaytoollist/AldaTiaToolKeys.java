/* Stand-in for the tool list's Bundle keys: each name is its key. */
package com.aldatia.niceplaytoollist;

public enum AldaTiaToolKeys {
    Account, Password
}
