/*
 * Stand-in for the device sign-in service's token key names, which no registry serves.
 */
package com.amazon.identity.auth.device.api;

public final class TokenKeys {

    private TokenKeys() {
    }

    /**
     * @return the key of the access token that the given package asks for
     */
    public static String getAccessTokenKeyForPackage(String packageName) {
        return "access_token." + packageName;
    }
}
