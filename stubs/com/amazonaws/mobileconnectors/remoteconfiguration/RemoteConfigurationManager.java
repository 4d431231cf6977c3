/*
 * Stand-in for the remote configuration client, which no registry serves. There is one manager
 * per app id; its configuration is the default one until a sync brings another. A sync fetches
 * the configuration from the URL that the setting assetsync.remoteconfig.url (a Java system
 * property) names, a file: URL or one on this machine's loopback.
 */
package com.amazonaws.mobileconnectors.remoteconfiguration;

import android.content.Context;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONObject;

public class RemoteConfigurationManager {
    private static final Map<String, RemoteConfigurationManager> sInstances = new HashMap<>();

    private final Attributes mAttributes = new Attributes();
    private volatile Configuration mConfiguration;

    private RemoteConfigurationManager(JSONObject defaultConfiguration) {
        mConfiguration = new Configuration(defaultConfiguration);
    }

    public static Builder forAppId(Context context, String appId) {
        return new Builder(appId);
    }

    /**
     * @return the manager created for the app id, or null when none was
     */
    public static synchronized RemoteConfigurationManager getInstance(String appId) {
        return sInstances.get(appId);
    }

    public Configuration openConfiguration() {
        return mConfiguration;
    }

    public Attributes openAttributes() {
        return mAttributes;
    }

    /**
     * Fetches the configuration and answers on the calling thread: modified when it differs from
     * the current one, which it then becomes; unmodified when equal; a failure when it can't be
     * fetched or parsed.
     */
    public void sync(ConfigurationSyncCallback callback) {
        final Configuration fetched;
        try (InputStream in = new URL(System.getProperty("assetsync.remoteconfig.url")).openStream();
             Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            fetched = new Configuration(new JSONObject(scanner.hasNext() ? scanner.next() : ""));
        } catch (Exception e) {
            callback.onFailure(e);
            return;
        }
        if (fetched.getAsJsonString().equals(mConfiguration.getAsJsonString())) {
            callback.onConfigurationUnmodified(mConfiguration);
        } else {
            mConfiguration = fetched;
            callback.onConfigurationModified(fetched);
        }
    }

    public static class Builder {
        private final String mAppId;
        private JSONObject mDefaultConfiguration;

        Builder(String appId) {
            mAppId = appId;
        }

        public Builder withDefaultConfiguration(JSONObject defaultConfiguration) {
            mDefaultConfiguration = defaultConfiguration;
            return this;
        }

        /**
         * @return the app id's manager, created with the default configuration if there is none
         */
        public RemoteConfigurationManager createOrGet() {
            synchronized (RemoteConfigurationManager.class) {
                RemoteConfigurationManager manager = sInstances.get(mAppId);
                if (manager == null) {
                    manager = new RemoteConfigurationManager(mDefaultConfiguration);
                    sInstances.put(mAppId, manager);
                }
                return manager;
            }
        }
    }
}
