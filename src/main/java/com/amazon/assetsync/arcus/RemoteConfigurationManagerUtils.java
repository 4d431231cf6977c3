/*
 * Builds a remote configuration manager for a fixed app id, seeded with a JSON default read from
 * the app's assets so a configuration is available before any download, and tagged with the device
 * serial as an attribute. createOrGetRemoteConfigManager looks the manager up by that app id and
 * calls createConfigurationManager only when none exists yet. readJsonFile parses the whole asset
 * text that readTextFile returns.
 */
package com.amazon.assetsync.arcus;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.Log;

import com.amazon.assetsync.log.Tag;
import com.amazonaws.mobileconnectors.remoteconfiguration.RemoteConfigurationManager;

import java.io.IOException;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

public final class RemoteConfigurationManagerUtils {

    private static final String TAG = Tag.create(RemoteConfigurationManagerUtils.class);

    private RemoteConfigurationManagerUtils() {}

    /**
     * Creates and configures a RemoteConfigurationManager.
     *
     * @param context the context used to initialize the RemoteConfigurationManager
     * @throws IOException
     * @throws JSONException
     */
    public static RemoteConfigurationManager createConfigurationManager(final Context context,
            final String appConfigurationId, final String defaultConfigurationFileName)
            throws IOException, JSONException {
        // The null check must come first, because the next line dereferences context to get the
        // application context.
        if (context == null) {
            throw new NullPointerException("The context may not be null.");
        }
        final Context appContext = context.getApplicationContext();

        // Load default configuration in case remote copy hasn't yet been downloaded.
        JSONObject defaultConfiguration = RemoteConfigurationManagerUtils.readJsonFile(
                appContext.getAssets(), defaultConfigurationFileName);
        RemoteConfigurationManager remoteConfigurationManager = RemoteConfigurationManager.forAppId(context.getApplicationContext(),
                appConfigurationId).withDefaultConfiguration(defaultConfiguration).createOrGet();

        // Add device-specific attribute filters.
        remoteConfigurationManager.openAttributes().addAttribute("DSN", Build.SERIAL);

        return remoteConfigurationManager;
    }

    /**
     * Returns the existing RemoteConfigurationManager, creating it first if needed.
     *
     */
    public static RemoteConfigurationManager createOrGetRemoteConfigManager(final Context context) {

        // Returns null until a manager for this app id has been created, either here or by another
        // call to createConfigurationManager.
        RemoteConfigurationManager remoteConfigurationManager = RemoteConfigurationManager.getInstance("arn:aws:remote-config:us-west-2:000000000000:appConfig:PLACEHOLDER");

        if(remoteConfigurationManager == null){
            try {
                Log.d(TAG, "Arcus hasnt been initialised yet, doing it now...");
                // The returned manager is ignored and the instance is fetched again by id. If
                // reading or parsing the default file fails, the variable stays null and null is
                // returned.
                createConfigurationManager(context, "arn:aws:remote-config:us-west-2:000000000000:appConfig:PLACEHOLDER", "arcusDefaultConfig.json");
                remoteConfigurationManager = RemoteConfigurationManager.getInstance("arn:aws:remote-config:us-west-2:000000000000:appConfig:PLACEHOLDER");
                Log.i(TAG,"Done with Arcus initialisation");
            } catch (final IOException e) {
                Log.e(TAG, "Unable to initialize configuration manager", e);
            } catch (JSONException e) {
                Log.e(TAG, "Unable to initialize configuration manager", e);
            }
        }else{
            Log.d(TAG, "Arcus has been initialised returning the instance");
        }

        return remoteConfigurationManager;
    }

    public static JSONObject readJsonFile(final AssetManager assetManager,
            final String filename) throws IOException, JSONException {
        // An empty asset gives an empty string, which JSONObject rejects with a JSONException
        // rather than producing an empty object.
        return new JSONObject(readTextFile(assetManager, filename));
    }

    public static String readTextFile(final AssetManager assetManager,
            final String filename) throws IOException {

        String configuration;
        Scanner scanner = null;
        try {
            // The "\\A" delimiter matches only the start of input, so next() returns the entire
            // stream as one token. An empty file has no token, so hasNext() is false and the
            // result is "".
            scanner = new Scanner(assetManager.open(filename)).useDelimiter("\\A");
            configuration = scanner.hasNext() ? scanner.next() : "";
        } finally {
            // scanner is still null when assetManager.open throws, so this guard skips the close.
            // Otherwise closing the Scanner also closes the asset stream it wraps.
            if (scanner != null) {
                scanner.close();
            }
        }
        return configuration;
    }
}
