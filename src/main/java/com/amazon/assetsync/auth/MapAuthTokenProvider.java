/*
 * Obtains an access token for the app's package from the device account and token-management APIs,
 * and delivers it to an AssetSync Callback. The public request wraps the caller's Callback in
 * MapAuthDeviceApiCallback, which reads the token string out of the returned Bundle or reports an
 * error. The private overload then builds the package-specific access-token key and asks for the
 * token of the account that the account manager returns.
 */
package com.amazon.assetsync.auth;

import android.content.Context;

import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.amazon.identity.auth.device.api.TokenKeys;
import com.amazon.identity.auth.device.api.TokenManagement;

/**
 * A concrete implementation of {@link AuthTokenProvider} using {@link MAPAccountManager} and
 * {@link TokenManagement}
 */
public class MapAuthTokenProvider implements AuthTokenProvider {
    private final String mPackageName;
    private final TokenManagement mTokenManagement;
    private final MAPAccountManager mMapAccountManager;

    public MapAuthTokenProvider(Context context) {
        // The package name and both managers come from the same Context, so the token key belongs
        // to the calling app.
        this(context.getPackageName(), new TokenManagement(context), new MAPAccountManager(context));
    }

    public MapAuthTokenProvider(String packageName, TokenManagement tokenManagement, MAPAccountManager mapAccountManager) {
        if (tokenManagement == null) {
            throw new IllegalArgumentException("tokenManagement cannot be null");
        }
        if (mapAccountManager == null) {
            throw new IllegalArgumentException("mapAccountManager cannot be null");
        }
        mPackageName = packageName;
        mTokenManagement = tokenManagement;
        mMapAccountManager = mapAccountManager;
    }

    @Override
    public void requestAuthenticationToken(Callback callback) {
        requestAuthenticationToken(new MapAuthDeviceApiCallback(callback));
    }

    private void requestAuthenticationToken(com.amazon.identity.auth.device.api.Callback callback) {
        String tokenKey = TokenKeys.getAccessTokenKeyForPackage(mPackageName);
        mTokenManagement.getToken(mMapAccountManager.getAccount(), tokenKey, null, callback);
    }
}
