/*
 * Stand-in for the device sign-in service's customer attributes, which no registry serves. The
 * signed-in account's PFM is the setting assetsync.map.pfm (a Java system property).
 */
package com.amazon.identity.auth.device.api;

import android.content.Context;
import android.os.Bundle;

public class CustomerAttributeStore {

    private CustomerAttributeStore() {
    }

    public static CustomerAttributeStore getInstance(Context context) {
        return new CustomerAttributeStore();
    }

    /**
     * Answers the attribute under "value_key", or "error_code_key" when the account is not the
     * signed-in one or has no such attribute.
     */
    public Bundle peekAttribute(String account, String key) {
        final Bundle result = new Bundle();
        final String value = "PFM".equals(key) && account.equals(System.getProperty("assetsync.map.account"))
                ? System.getProperty("assetsync.map.pfm") : null;
        if (value == null) {
            result.putString("error_code_key", "NO_ATTRIBUTE");
        } else {
            result.putString("value_key", value);
        }
        return result;
    }

    public static String getValueOrAttributeDefault(Bundle attribute) {
        return attribute.getString("value_key");
    }
}
