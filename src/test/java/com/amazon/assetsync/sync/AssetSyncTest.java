/*
 * Runs the asset sync end to end on Robolectric with Room and WorkManager, against
 * AssetServiceStub, a local HTTP server that serves a temporary folder. setUp serves assets A and
 * B at version 2 in "scope", starts the server on a free port, signs in with the token it accepts
 * and reports a Wi-Fi network; tearDown stops the server. Sync stays off until enableSync writes a
 * configuration that names the server's URL and enables sync. broadcastSync sends the SYNC
 * broadcast and runs the service the receiver started. Tests judge each outcome by the stored last
 * sync time, the server's request log, the database rows and the unique periodic work.
 */
package com.amazon.assetsync.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.amazon.assetsync.TestSupport;
import com.amazon.assetsync.handler.infra.db.AssetSyncDatabase;
import com.amazon.assetsync.handler.infra.db.StorageType;
import com.amazon.assetsync.handler.infra.db.entity.Asset;
import com.amazon.assetsync.stubs.AssetServiceStub;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The asset sync from the SYNC broadcast and from the periodic worker, against the asset service
 * stand-in, Room and WorkManager.
 */
@RunWith(RobolectricTestRunner.class)
public class AssetSyncTest {
    /**
     * A sync reaches the server only if it asks for this path, so counting it shows whether a sync
     * actually ran.
     */
    private static final String MANIFEST = "/eass/v1/assets/manifest";

    private Application mApp;
    private AssetServiceStub mStub;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        mApp = RuntimeEnvironment.getApplication();
        File folder = Files.createTempDirectory("assets").toFile();
        TestSupport.addAsset(folder, "scope", "A", "2", "default", "A version 2");
        TestSupport.addAsset(folder, "scope", "B", "2", "default", "B version 2");
        // Port 0 makes the server take a free port; url() reports the real one.
        mStub = new AssetServiceStub(folder, 0, TestSupport.TOKEN);
        mStub.start();
        TestSupport.signIn(TestSupport.TOKEN);
        setNetwork(ConnectivityManager.TYPE_WIFI);
    }

    @After
    public void tearDown() {
        mStub.stop();
    }

    /**
     * Installs a connected active network of the given type, which is how tests switch between
     * Wi-Fi and mobile.
     */
    private void setNetwork(int type) {
        ConnectivityManager connectivityManager = mApp.getSystemService(ConnectivityManager.class);
        shadowOf(connectivityManager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private void enableSync() throws Exception {
        TestSupport.writeConfiguration(mStub.url(), new JSONObject().put("isSyncEnabled", true));
        TestSupport.syncConfiguration();
    }

    private void broadcastSync() throws Exception {
        // setPackage keeps the broadcast within the app's own package.
        mApp.sendBroadcast(new Intent("com.amazon.intent.SYNC").setPackage(mApp.getPackageName()));
        // This runs the service that the receiver started.
        TestSupport.runStartedService(AssetSyncSyncService.class);
    }

    private long lastSyncTime() {
        return new SharedPreferenceUtil(mApp).getLastSyncTime();
    }

    private long manifestRequests() {
        // The server logs every path, so only manifest paths are counted and asset and CDN calls
        // are ignored.
        return mStub.requests().stream().filter(MANIFEST::equals).count();
    }

    /**
     * Builds a row as if it had been synced earlier, with an old URL and its file stored in dir.
     */
    private static Asset stored(String name, String version, File dir) {
        Asset asset = new Asset(name, "scope", version, "application/octet-stream", "http://old/" + name,
                StorageType.NORMAL_ASSET.getAssetVal());
        asset.setStoragePath(dir.toString());
        return asset;
    }

    /**
     * Reads every row through TestSupport.inBackground and maps scope.name to version in sorted
     * order, so the result can be compared whole with an expected map.
     */
    private TreeMap<String, String> rows() throws Exception {
        List<Asset> assets = TestSupport.inBackground(
                () -> AssetSyncDatabase.getInstance(mApp).assetDao().getAllAssets());
        TreeMap<String, String> rows = new TreeMap<>();
        for (Asset asset : assets) {
            rows.put(asset.getScopeId() + "." + asset.getName(), asset.getVersion());
        }
        return rows;
    }

    private List<WorkInfo> periodicWork() throws Exception {
        return WorkManager.getInstance(mApp).getWorkInfosForUniqueWork("asset_sync_work_manager_tag").get();
    }

    @Test
    public void syncBroadcastBringsTheDeviceToTheServersManifest() throws Exception {
        // B at version 1 and C, which the server does not have, are put in place both as files and
        // as rows.
        File files = mApp.getFilesDir();
        Files.write(new File(files, "B").toPath(), "B version 1".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(files, "C").toPath(), "C version 1".getBytes(StandardCharsets.UTF_8));
        TestSupport.inBackground(() -> {
            AssetSyncDatabase.getInstance(mApp).assetDao().bulkInsertAssets(
                    Arrays.asList(stored("B", "1", files), stored("C", "1", files)));
            return null;
        });
        enableSync();

        broadcastSync();

        TreeMap<String, String> expected = new TreeMap<>();
        expected.put("scope.A", "2");
        expected.put("scope.B", "2");
        // A must be added, B updated to 2 and C removed; waitFor is used because this work
        // finishes after the broadcast returns.
        TestSupport.waitFor("rows match the manifest", () -> expected.equals(rows()));
        assertEquals("A version 2", new String(Files.readAllBytes(new File(files, "A").toPath()), StandardCharsets.UTF_8));
        assertEquals("B version 2", new String(Files.readAllBytes(new File(files, "B").toPath()), StandardCharsets.UTF_8));
        TestSupport.waitFor("C's file is deleted", () -> !new File(files, "C").exists());
        assertFalse(lastSyncTime() == 0);
        // After a successful sync, the periodic work is enqueued.
        assertEquals(WorkInfo.State.ENQUEUED, periodicWork().get(0).getState());
    }

    @Test
    public void noSyncWithinTheIntervalOnAMobileNetworkOrWhenDisabled() throws Exception {
        // Before sync is enabled, the broadcast changes nothing and sends no request.
        broadcastSync();
        assertEquals("disabled by default", 0, lastSyncTime());
        assertEquals(0, manifestRequests());

        enableSync();
        broadcastSync();
        long synced = lastSyncTime();
        assertEquals(1, manifestRequests());

        // A broadcast right after a sync falls within the interval, so nothing runs.
        broadcastSync();
        assertEquals("within the interval", synced, lastSyncTime());
        assertEquals(1, manifestRequests());

        // Resetting the time to 0 makes the sync due again, so only the mobile network can be what
        // stops it.
        new SharedPreferenceUtil(mApp).setLastSyncTime(0L);
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        broadcastSync();
        assertEquals("on a mobile network", 0, lastSyncTime());
        assertEquals(1, manifestRequests());
    }

    @Test
    public void failedSyncKeepsTheLastSyncTimeAndThePeriodicWork() throws Exception {
        enableSync();
        // The server refuses this token with 403.
        TestSupport.signIn("refused-token");
        broadcastSync();
        // The first 403 leads to one retry through the auth step, which is refused too, and the
        // sync then fails without recording a time.
        assertEquals("retried once through the auth step", 2, manifestRequests());
        assertEquals(0, lastSyncTime());

        // With the server stopped, the next sync fails to connect.
        mStub.stop();
        broadcastSync();
        assertEquals(0, lastSyncTime());
        assertEquals(WorkInfo.State.ENQUEUED, periodicWork().get(0).getState());
    }

    @Test
    public void periodicWorkerStartsTheSync() throws Exception {
        enableSync();
        // Scheduling creates the single unique periodic work that doWork is then checked against.
        AssetPeriodicSyncScheduler.schedulePeriodicJob(mApp);
        assertEquals(1, periodicWork().size());

        // The parameters are built by hand so doWork can be called directly, without WorkManager
        // running the worker.
        WorkerParameters parameters = new WorkerParameters(UUID.randomUUID(), Data.EMPTY,
                Collections.<String>emptyList(), new WorkerParameters.RuntimeExtras(), 1,
                null, null, null, null, null);
        assertEquals(ListenableWorker.Result.success(), new AssetPeriodicSyncWorker(mApp, parameters).doWork());
        // doWork does not sync by itself; it starts AssetSyncSyncService with the PERIODIC_SYNC
        // action, and running that service makes the single manifest request.
        Intent started = TestSupport.runStartedService(AssetSyncSyncService.class);
        assertEquals("com.amazon.assetsync.PERIODIC_SYNC", started.getAction());
        assertEquals(1, manifestRequests());
        assertFalse(lastSyncTime() == 0);
    }
}
