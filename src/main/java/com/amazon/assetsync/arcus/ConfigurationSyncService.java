package com.amazon.assetsync.arcus;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.amazon.assetsync.log.Tag;
import com.amazonaws.mobileconnectors.remoteconfiguration.Configuration;
import com.amazonaws.mobileconnectors.remoteconfiguration.ConfigurationSyncCallback;
import com.amazonaws.mobileconnectors.remoteconfiguration.RemoteConfigurationManager;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one remote configuration sync per intent on the IntentService worker thread. It skips the
 * sync when a recent attempt or a still-current successful sync is recorded, and schedules retries
 * after failure or throttling.
 */
public class ConfigurationSyncService extends IntentService {

    private static final String TAG = Tag.create(ConfigurationSyncService.class);

    // The worker thread is named after the service class.
    private static final String WORKER_THREAD_NAME = ConfigurationSyncService.class.getSimpleName();

    public ConfigurationSyncService() {

        // The name of the worker thread.
        super(WORKER_THREAD_NAME);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        processIntent(intent, getApplicationContext());
    }

    protected void processIntent(final Intent intent, final Context context) {

        // Initialize AWS Remote Configuration SDK.
        final RemoteConfigurationManager cfgManager;
        try {
            cfgManager = RemoteConfigurationManagerUtils
                    .createConfigurationManager(context, "arn:aws:remote-config:us-west-2:000000000000:appConfig:PLACEHOLDER", "arcusDefaultConfig.json");
        } catch (final IOException | JSONException e) {
            // No configuration could be read, so the retry uses fixed values: a limit of 3 (the
            // same as the configSyncRetryAttemptLimit default below) and no wait.
            Log.e(TAG, "Sync failed. Unable to initialize configuration manager", e);

            // Unexpected error occurred. Let's retry using defaults for amount of attempts and wait interval.
            scheduleSyncRetry(context,
                    intent.getIntExtra("com.amazon.assetsync.arcus.extra.SYNC_RETRY_ATTEMPT",
                            0),
                    3,
                    0);
            return;
        }

        // Get service config. Doing this before the sync ensures that we are using the previous configuration instead of the new one that we
        // will receive from the sync.
        final JSONObject cfgJson = cfgManager.openConfiguration().getAsJsonObject();
        // Defaults: 32768 ms (about 33 s) between attempts, 86400000 ms (24 h) between successful
        // syncs, and 3 retries.
        final long syncRetryInterval = cfgJson.optLong("configSyncRetryIntervalMillis",
                32768L);
        final long syncRepeatInterval = cfgJson.optLong("configSyncRepeatIntervalMillis",
                86400000L);
        final int maxRetryAttempts = cfgJson.optInt("configSyncRetryAttemptLimit",
                3);
        final long maxSyncDuration = cfgJson.optLong("syncMaxDurationMillis",
                PeriodicConfigSyncUtils.DEFAULT_SYNC_MAX_DURATION_MILLIS);

        // No need to proceed and do a new sync if last sync attempt / successful sync was not too long ago.
        if(isLastSyncAttemptRecent(syncRetryInterval) || isLastSuccessfulSyncCurrent(syncRepeatInterval)){
            // Both stored times read as 0 until first written, so now minus 0 exceeds both default
            // intervals and a first run goes ahead.
            Log.i(TAG,"Skipping premature sync attempt.");
            return;
        }

        // Retrieve the current attempt number, defaulting to 0 when the intent carries none.
        final int attemptNumber = intent.getIntExtra("com.amazon.assetsync.arcus.extra.SYNC_RETRY_ATTEMPT", 0);

        // Exactly one callback method counts this down. sync reports asynchronously, so without
        // the wait the service could end before the callback has run.
        final CountDownLatch latch = new CountDownLatch(1);
        cfgManager.sync(new SyncServiceConfigurationCallback(context, latch, attemptNumber, maxRetryAttempts,
                syncRetryInterval));

        // IntentService will stop itself once this service reaches the end of onHandleIntent(), so wait here until the sync
        // completes or the maximum sync duration elapses.
        try {
            // On timeout or interrupt nothing is recorded or rescheduled here; the callback may
            // still run afterwards.
            if(!latch.await(maxSyncDuration, TimeUnit.MILLISECONDS)) {
                Log.e(TAG, "Timed out while waiting for the sync to end.");
            }
        } catch (InterruptedException ie) {
            Log.e(TAG, "Worker thread interrupted while waiting for the sync to end.", ie);
        }
    }

    /**
     * The regular sync is attempt 0. With maxAttempts 3, failures at attempts 0, 1 and 2 schedule
     * attempts 1, 2 and 3, and a failure at attempt 3 schedules nothing.
     */
    private static void scheduleSyncRetry(final Context context, final int currentAttemptNumber, final int maxAttempts,
            long waitPeriodMillis) {
        // Schedule the next sync retry attempt.
        int nextAttemptNumber = currentAttemptNumber + 1;
        if (nextAttemptNumber <= maxAttempts) {
            PeriodicConfigSyncUtils.scheduleSyncRetry(context, nextAttemptNumber, waitPeriodMillis);
        } else {
            Log.w(TAG, "Retry limit reached, no more retries scheduled. Waiting for next regular sync.");
        }
    }

    private boolean isLastSuccessfulSyncCurrent(long syncRepeatInterval){

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        final long lastSuccessfulSyncAtMillis = preferences.getLong("com.amazon.assetsync.arcus.pref.LAST_SUCCESSFUL_SYNC", 0);
        // True while fewer than syncRepeatInterval milliseconds have passed since the stored time.
        // A clock set back before that time makes the difference negative, so the result stays
        // true.
        final boolean result = (syncRepeatInterval > System.currentTimeMillis() - lastSuccessfulSyncAtMillis);
        Log.d(TAG, "Last successful sync is still current: " + result);
        return result;
    }

    private boolean isLastSyncAttemptRecent(long syncRetryInterval){
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        final long lastSyncAttemptMillis = preferences.getLong("com.amazon.assetsync.arcus.pref.LAST_SYNC_ATTEMPT", 0);
        // Same comparison, but against the time of the last attempt, whether it succeeded or not.
        final boolean result = (syncRetryInterval > System.currentTimeMillis() - lastSyncAttemptMillis);
        Log.d(TAG, "Last sync attempt is still recent: " + result);
        return result;
    }

    /**
     * Every outcome updates the attempt time. Only a success also updates the successful sync
     * time, so failures and throttling leave the repeat interval measured from the last success.
     */
    private static void registerLastSyncTime(Context context, boolean wasSuccessful){

        final long currentTimeInMillis = System.currentTimeMillis();

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("com.amazon.assetsync.arcus.pref.LAST_SYNC_ATTEMPT", currentTimeInMillis);

        if(wasSuccessful){
            editor.putLong("com.amazon.assetsync.arcus.pref.LAST_SUCCESSFUL_SYNC", currentTimeInMillis);
        }
        // commit() writes synchronously, so both times are stored before the callback releases the
        // latch and the service ends.
        editor.commit();
    }

    /**
     * Receives the sync result through one of four methods. Each records the sync time and counts
     * down the latch last, so the waiting worker thread resumes only after that bookkeeping.
     */
    static class SyncServiceConfigurationCallback implements ConfigurationSyncCallback {

        private static final String TAG = Tag.create(SyncServiceConfigurationCallback.class);

        private final Context mContext;
        private final int mAttemptNumber;
        private final int mMaxAttempts;
        private final long mRetryIntervalMillis;
        final CountDownLatch mLatch;

        public SyncServiceConfigurationCallback(Context context, CountDownLatch latch, int attemptNumber, int maxAttempts,
                long retryIntervalMillis) {
            if (context == null) {
                throw new NullPointerException("The Context may not be null.");
            }
            if (latch == null) {
                throw new NullPointerException("The CountDownLatch may not be null");
            }
            mContext = context;
            mLatch = latch;
            mAttemptNumber = attemptNumber;
            mMaxAttempts = maxAttempts;
            mRetryIntervalMillis = retryIntervalMillis;
        }

        /*
         * (non-Javadoc)
         * @see com.amazonaws.mobileconnectors.remoteconfiguration.ConfigurationSyncCallback#onConfigurationModified
         * (com.amazonaws.mobileconnectors.remoteconfiguration.Configuration)
         */
        @Override
        public void onConfigurationModified(Configuration configuration) {

            Log.d(TAG, "Configuraton was modified");
            Log.d(TAG, "Configuraton received: " + configuration.getAsJsonString());

            registerLastSyncTime(mContext,true);

            // This is when the Arcus error configuration is being updated. Now we should trigger a reload
            try {
                ArcusUtil.loadConfiguration();
            } catch (ArcusException e) {
                Log.e(TAG, "Unable to load the configuration: " + e.getMessage());
            }
            PeriodicConfigSyncUtils.updatePeriodicConfigSyncingSchedule(mContext);

            // Allow IntentService to be stopped.
            mLatch.countDown();
        }

        /*
         * (non-Javadoc)
         * @see com.amazonaws.mobileconnectors.remoteconfiguration.ConfigurationSyncCallback#onConfigurationUnmodified
         * (com.amazonaws.mobileconnectors.remoteconfiguration.Configuration)
         */
        @Override
        public void onConfigurationUnmodified(Configuration configuration) {

            Log.d(TAG, "Configuraton has not been modified on the server");
            Log.d(TAG, "Configuraton received: " + configuration.getAsJsonString());

            registerLastSyncTime(mContext, true);

            // Allow IntentService to be stopped.
            mLatch.countDown();
        }

        /*
         * (non-Javadoc)
         * @see com.amazonaws.mobileconnectors.remoteconfiguration.ConfigurationSyncCallback#onFailure(java.lang.Exception)
         */
        @Override
        public void onFailure(Exception e) {

            Log.e(TAG, "Failure to sync", e);

            registerLastSyncTime(mContext, false);

            // Schedule the next sync retry attempt once the retry interval has passed, so that it
            // is not skipped as premature.
            scheduleSyncRetry(mContext, mAttemptNumber, mMaxAttempts, mRetryIntervalMillis);

            // Allow IntentService to be stopped.
            mLatch.countDown();
        }

        /*
         * (non-Javadoc)
         * @see com.amazonaws.mobileconnectors.remoteconfiguration.ConfigurationSyncCallback#onThrottle(long)
         */
        @Override
        public void onThrottle(long waitPeriodMillis){
            Log.w(TAG, "Sync request was throttled");

            // Throttling counts as an unsuccessful attempt. The server's requested wait becomes
            // the retry delay, whereas onFailure waits for the retry interval.
            registerLastSyncTime(mContext, false);

            // Schedule the next sync retry attempt.
            scheduleSyncRetry(mContext, mAttemptNumber, mMaxAttempts, waitPeriodMillis);

            // Allow IntentService to be stopped.
            mLatch.countDown();
        }


    }
}
