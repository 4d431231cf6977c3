/*
 * Stand-in for the device sign-in service's account manager, which no registry serves. The
 * signed-in account is the setting assetsync.map.account (a Java system property); with none set,
 * no account is signed in.
 */
package com.amazon.identity.auth.device.api;

import android.content.Context;

public class MAPAccountManager {

    public MAPAccountManager(Context context) {
    }

    /**
     * @return the signed-in account, or null when there is none
     */
    public String getAccount() {
        return System.getProperty("assetsync.map.account");
    }
}
