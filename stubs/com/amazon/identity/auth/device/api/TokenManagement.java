/*
 * Stand-in for the device sign-in service's token management, which no registry serves. The
 * token of the signed-in account is the setting assetsync.map.token (a Java system property).
 */
package com.amazon.identity.auth.device.api;

import android.content.Context;
import android.os.Bundle;

public class TokenManagement {

    public TokenManagement(Context context) {
    }

    /**
     * Answers the token under "value_key", or an error under "error_code_key" when no account is
     * given or the account has no token.
     */
    public void getToken(String account, String tokenKey, Bundle options, Callback callback) {
        final String token = System.getProperty("assetsync.map.token");
        final Bundle result = new Bundle();
        if (account == null || token == null) {
            result.putString("error_code_key", "NO_ACCOUNT");
            callback.onError(result);
        } else {
            result.putString("value_key", token);
            callback.onSuccess(result);
        }
    }
}
