/*
 * Stand-in for the remote configuration client's sync callback, which no registry serves.
 */
package com.amazonaws.mobileconnectors.remoteconfiguration;

public interface ConfigurationSyncCallback {
    void onConfigurationModified(Configuration configuration);

    void onConfigurationUnmodified(Configuration configuration);

    void onFailure(Exception exception);

    void onThrottle(long waitPeriodMillis);
}
