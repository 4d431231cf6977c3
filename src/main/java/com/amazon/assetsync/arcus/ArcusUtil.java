package com.amazon.assetsync.arcus;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.amazon.assetsync.log.Tag;
import com.amazon.assetsync.service.AssetSyncService;
import com.amazon.identity.auth.device.api.CustomerAttributeStore;
import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.amazonaws.mobileconnectors.remoteconfiguration.RemoteConfigurationManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Class delegating arcus config access.
 */
public class ArcusUtil {

    private static final String TAG = Tag.create(ArcusUtil.class);

    /**
     * Stays null until the first successful load; while it is null, every lookup attempts a load.
     */
    private static Map<String, Object> configurationMap = null;
    /**
     * Null until configuration loads; getHost returns the default host while it is null.
     */
    private static Map<String, String> pfmHostUrlMap = null;
    /**
     * Kept by initializeArcus so loadConfiguration can initialise lazily later.
     */
    private static Context appContext;
    private static volatile RemoteConfigurationManager cfgManager;

    /**
     * Loads arcus configuration.
     * Initialise the RemoteConfigurationManager if it is called for the first time.
     * This can lazily initialised if initializeArcus is called with
     * lazyInitialise value as true.
     */
    public static void loadConfiguration() throws ArcusException {
        // On the lazy path, initializeArcusNow throws if no manager instance exists and no context
        // was stored by initializeArcus.
        if (cfgManager == null) {
            cfgManager = initializeArcusNow(appContext);
        }
        // Expects an assetSyncDetails object in the fetched configuration; without one the loaded
        // map is kept, so a null map is loaded again on the next lookup.
        final JSONObject config = cfgManager.openConfiguration().getAsJsonObject();
        final JSONObject assetSyncDetails = config.optJSONObject("assetSyncDetails");
        if (assetSyncDetails == null) {
            throw new ArcusException("No assetSyncDetails in the configuration");
        }
        // A fresh map replaces the previous one, so keys removed remotely disappear on reload.
        configurationMap = new HashMap<>();
        Iterator<String> iterator = assetSyncDetails.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Log.d(TAG, "Key:" + key + " value:" + assetSyncDetails.opt(key));
            configurationMap.put(key, assetSyncDetails.opt(key));
        }
        // Reset to empty on every load, so host mappings are rebuilt from the new configuration on
        // the next getHost.
        pfmHostUrlMap = new HashMap<>();
    }

    /**
     * Initialises Arcus. If it has already initialised return
     * @param context from where initialize to be called
     * @return
     */
    private synchronized static RemoteConfigurationManager initializeArcusNow(final Context context) throws ArcusException {
        // Looks up an existing manager first; the context is needed only when none exists.
        cfgManager = RemoteConfigurationManager.getInstance("arn:aws:remote-config:us-west-2:000000000000:appConfig:PLACEHOLDER");
        if (cfgManager == null) {
            if(context == null) {
                throw new ArcusException("Arcus should be initialised before calling initializeArcusNow");
            } else {
                // Only the creating path also starts periodic configuration syncing.
                cfgManager = RemoteConfigurationManagerUtils.createOrGetRemoteConfigManager(context);
                PeriodicConfigSyncUtils.initPeriodicConfigSyncing(context);
            }
        }
        return cfgManager;
    }

    /**
     * Initialises the RemoteConfigurationManager application context and
     * triggers schedules service to intiialise the manager if lazyInitialise value is false.
     *
     * @param context
     * @param lazyInitialise : set tue to initialise the RemoteConfigurationManager
     *                        lazily when it called for the first
     *                       */
    public static void initializeArcus(final Context context, boolean lazyInitialise) {
        Log.d(TAG, "Initialising Arcus lazily:" + lazyInitialise);
        // Stored even when lazy, so a later loadConfiguration can initialise with it.
        appContext = context;
        if (!lazyInitialise) {
            try {
                initializeArcusNow(context);
            } catch (ArcusException ae) {
                Log.wtf(TAG, "context is null in ArcusInitialisation");
            }
        }
    }

    /**
     * Returns the region specific host
     * @return host value
     */
    public static String getHost() {
        // Falls back to the default when the PFM is unknown or unmapped, or configuration has not
        // been loaded yet.
        return getHostDetailsFromConfig(getPFM(), "https://host-na.example");
    }

    /**
     * Returns the number of maximum authentication retries
     * @return maxAuthRetries value
     */
    public static int getMaxAuthRetries() {
        return getIntegerDetailsFromConfig("maxAuthRetries",
                1);
    }

    /**
     * Returns the data stream buffer size
     * @return dataStreamBufferSize value
     */
    public static int getDataStreamBufferSize() {

        // Default 65536 = 64 × 1024.
        return getIntegerDetailsFromConfig("dataStreamBufferSize",
                65536);
    }

    /**
     * Returns the data stream timeout for read operation
     * @return readDataTimeoutMs value
     */
    public static int getReadDataTimeoutMs() {
        // Default 30000 ms = 30 s.
        return getIntegerDetailsFromConfig("readDataTimeoutMs",
                30000);
    }

    /**
     * Gets the non-blocking thread pool size
     * @return nonBlockingThreadPoolSize value
     */
    public static int getNonBlockingThreadPoolSize() {
        return getIntegerDetailsFromConfig("nonBlockingThreadPoolSize",
                8);
    }

    /**
     * Gets the blocking thread pool size
     * @return blockingThreadPoolSize value
     */
    public static int getBlockingThreadPoolSize() {
        return getIntegerDetailsFromConfig("blockingThreadPoolSize",
                8);
    }

    /**
     * Returns the connection timeout
     * @return httpConnectionTimeoutMs value
     */
    public static int getHttpConnectionTimeoutMs() {
        // Default 15000 ms = 15 s; the read and write timeouts share this default.
        return getIntegerDetailsFromConfig("httpConnectionTimeoutMs",
                15000);
    }

    /**
     * Returns the read timeout
     * @return httpReadTimeoutMs value
     */
    public static int getHttpReadTimeoutMs() {
        return getIntegerDetailsFromConfig("httpReadTimeoutMs",
                15000);
    }

    /**
     * Returns the write connection timeout
     * @return httpWriteTimeoutMs value
     */
    public static int getHttpWriteTimeoutMs() {
        return getIntegerDetailsFromConfig("httpWriteTimeoutMs",
                15000);
    }
    /**
     * Returns the Configuration Sync Interval
     * @return sync interval in seconds
     */
    public static int getSyncInterval() {
        // Default 2592000 s = 30 days (30 × 86400).
        return getIntegerDetailsFromConfig("syncJobIntervalSec",
                2592000);
    }

    /**
     * Checks whether the Assetinfo sync is enabled
     * @return sync enable value
     */
    public static boolean isSyncEnabled() {
        // Sync stays off unless configuration explicitly enables it.
        return getBooleanDetailsFromConfig("isSyncEnabled",
                false);
    }

    // Private methods

    /**
     * Gets configuration data for the key
     *
     * @param key
     * @param defaultValue
     * @return
     */
    private static String getStringDetailsFromConfig(String key, String defaultValue) {
        String value = defaultValue;
        try {
            // A non-string value is logged and the default is returned.
            value =  (String)getDetailsFromConfig(key, defaultValue);
            Log.d(TAG, "details retrieved for key:" + key + " value is " + value);
        } catch (ClassCastException e) {
            Log.e(TAG, "Exception found while retrieving data for : " + key + " : " + e.getMessage());
        }
        return value;
    }
    /**
     * Gets configuration data for the key
     * @param key
     * @param defaultValue
     * @return
     */
    private static int getIntegerDetailsFromConfig(String key, int defaultValue) {
        int value = defaultValue;
        try {
             // Casting Object to int requires a boxed Integer; a Long, Double or string value
             // throws ClassCastException, and the default is returned.
             value = (int)getDetailsFromConfig(key, defaultValue);
            Log.d(TAG, "details retrieved for key:" + key + " value is " + value);
        } catch (ClassCastException e) {
            Log.e(TAG, "Exception found while retrieving data for : " + key + " : " + e.getMessage());
        }
        return value;
    }

    private static boolean getBooleanDetailsFromConfig(String key, boolean defaultValue) {
        boolean value = defaultValue;
        try {
            // Only a JSON boolean is accepted; the string "true" falls back to the default.
            value = (boolean)getDetailsFromConfig(key, defaultValue);
            Log.d(TAG, "details retrieved for key:" + key + " value is " + value);
        } catch (ClassCastException e) {
            Log.e(TAG, "Exception found while retrieving data for : " + key + " : " + e.getMessage());
        }
        return value;
    }

    /**
     * Gets configuration data for the key
     *
     * @param key
     * @param defaultValue
     * @return
     */
    private static Object getDetailsFromConfig(String key, Object defaultValue) {
        // A missing key and a failed load both yield defaultValue.
        Object value = defaultValue;
        if(configurationMap == null) {
            try {
                // A failed load leaves the map null, so the next lookup tries again.
                loadConfiguration();
            }catch (ArcusException ae) {
                Log.wtf(TAG, "Error while getting Arcus details falling back to default values");
            }
        }
        if(configurationMap != null && configurationMap.containsKey(key)) {
            value = configurationMap.get(key);
        }
        return value;
    }

    public static String getVersionSegment() {
        return getStringDetailsFromConfig("versionSegment", "v1");
    }

    /**
     * Gets the PFM for the account currently signed in on the device.
     */

    private static String getPFM() {
        // Null when no account is signed in, when the attribute store reports an error, or when
        // any exception occurs.
        String pfm = null;
        try {
            final Context context = AssetSyncService.getAppContext();
            final String primaryCustomerId = new MAPAccountManager(context).getAccount();
            final CustomerAttributeStore customerAttStore = CustomerAttributeStore.getInstance(context);
            if (primaryCustomerId != null) {
                final Bundle pfmPeekBundle = customerAttStore.peekAttribute(primaryCustomerId, "PFM");
                // An error bundle is treated as having no PFM.
                if (pfmPeekBundle.containsKey("error_code_key")) {
                    Log.e(TAG,String.format("getPfm failed because of error code : %s",
                            pfmPeekBundle.get("error_code_key")));
                } else {
                    pfm = CustomerAttributeStore.getValueOrAttributeDefault(pfmPeekBundle);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getPfm failed due to:", e);
        }
        return pfm;
    }

    private static String getHostDetailsFromConfig(String pfm, String defaultValue) {
        String value = defaultValue;
        // Does not trigger a load; before loadConfiguration runs, every call returns the default.
        if(pfmHostUrlMap == null || StringUtils.isEmpty(pfm)) {
            return value;
        }
        // An empty map means the mappings are not built yet; if the configuration lacks either
        // table, the build is retried on every call.
        if(pfmHostUrlMap.isEmpty()) {
            populatePfmHostUrlMap();
        }
        String url = pfmHostUrlMap.get(pfm);
        if(!StringUtils.isEmpty(url)) {
            value = url;
        }
        return value;
    }

    private static void populatePfmHostUrlMap() {
        // Both entries must be JSON objects when present; any other type throws ClassCastException
        // out through getHost.
        JSONObject regionHostJson = (JSONObject) getDetailsFromConfig("host", null);
        JSONObject pfmRegionJson = (JSONObject) getDetailsFromConfig("pfmRegion", null);
        if(regionHostJson == null || pfmRegionJson == null) {
            return;
        }
        Map<String, String> regionHostMap = getHashMapFromJSONObject(regionHostJson);
        Map<String, String> pfmRegionMap = getHashMapFromJSONObject(pfmRegionJson);
        // Joins PFM to region to host: pfmRegion {P1: r1, P2: r2} with host {r1: h1} gives {P1:
        // h1}, and P2 is dropped.
        for(String pfm: pfmRegionMap.keySet()) {
            String region = pfmRegionMap.get(pfm);
            String hostUrl = regionHostMap.get(region);
            if(hostUrl != null) {
                pfmHostUrlMap.put(pfm, hostUrl);
            }
        }
    }

    /**
     * Every value must be a JSON string; other values throw ClassCastException.
     */
    private static Map<String, String> getHashMapFromJSONObject(JSONObject jsonObject) {
        Iterator<String> iterator = jsonObject.keys();
        Map<String, String> map = new HashMap<>();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Log.d(TAG, "Key:" + key + " value:" + jsonObject.opt(key));
            map.put(key, (String) jsonObject.opt(key));
        }
        return map;
    }
}
