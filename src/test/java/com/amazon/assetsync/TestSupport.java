package com.amazon.assetsync;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.WorkManagerInitializer;

import com.amazon.assetsync.arcus.ArcusUtil;
import com.amazon.assetsync.arcus.ConfigurationSyncReceiver;
import com.amazon.assetsync.arcus.ConfigurationSyncService;
import com.amazon.assetsync.arcus.RemoteConfigurationManagerUtils;
import com.amazon.assetsync.handler.infra.db.AssetSyncDatabase;
import com.amazonaws.mobileconnectors.remoteconfiguration.RemoteConfigurationManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * What the tests share: a fresh start, a signed-in account, the asset service stand-in's folder,
 * the remote configuration, and running the app's services as the system runs them.
 */
public final class TestSupport {
    public static final String TOKEN = "token-1";
    public static final String PFM = "PFM1";

    private TestSupport() {
    }

    /** Forgets what an earlier test in this JVM left in the process-wide singletons and settings. */
    public static void reset() throws Exception {
        for (String field : new String[] {"configurationMap", "pfmHostUrlMap", "appContext", "cfgManager"}) {
            setStatic(ArcusUtil.class, field, null);
        }
        setStatic(AssetSyncDatabase.class, "sInstance", null);
        Field instances = RemoteConfigurationManager.class.getDeclaredField("sInstances");
        instances.setAccessible(true);
        ((Map<?, ?>) instances.get(null)).clear();
        for (String setting : new String[] {"account", "pfm", "token"}) {
            System.clearProperty("assetsync.map." + setting);
        }
        System.clearProperty("assetsync.remoteconfig.url");
        // The system creates the manifest's providers when it starts the app; Robolectric leaves
        // that to the test. WorkManager's provider initialises it, once a process.
        setStatic(WorkManagerImpl.class, "sDefaultInstance", null);
        WorkManagerImpl.setDelegate(null);
        Robolectric.setupContentProvider(WorkManagerInitializer.class, "com.amazon.assetsync.service.workmanager-init");
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Signs an account in on the device, with PFM {@link #PFM} and the given token. */
    public static void signIn(String token) {
        System.setProperty("assetsync.map.account", "account-1");
        System.setProperty("assetsync.map.pfm", PFM);
        System.setProperty("assetsync.map.token", token);
    }

    /** Puts a flavor file into the stand-in's folder: folder/scope/name/version/attributes. */
    public static void addAsset(File folder, String scope, String name, String version, String attributes,
                                String content) throws Exception {
        File file = new File(folder, scope + "/" + name + "/" + version + "/" + attributes);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Writes the default configuration with these assetSyncDetails put in, and the host mapped
     * for {@link #PFM}, to a file that the remote configuration setting names.
     */
    public static File writeConfiguration(String host, JSONObject details) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        JSONObject config = RemoteConfigurationManagerUtils.readJsonFile(app.getAssets(), "arcusDefaultConfig.json");
        JSONObject assetSyncDetails = config.getJSONObject("assetSyncDetails");
        assetSyncDetails.put("pfmRegion", new JSONObject().put(PFM, "local"));
        assetSyncDetails.put("host", new JSONObject().put("local", host));
        for (java.util.Iterator<String> keys = details.keys(); keys.hasNext(); ) {
            String key = keys.next();
            assetSyncDetails.put(key, details.get(key));
        }
        return writeConfiguration(config);
    }

    /** Writes this configuration to a file that the remote configuration setting names. */
    public static File writeConfiguration(JSONObject config) throws Exception {
        File file = File.createTempFile("remote-config", ".json");
        Files.write(file.toPath(), config.toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty("assetsync.remoteconfig.url", file.toURI().toString());
        return file;
    }

    /** Sends ACTION_PERIODIC_SYNC, and runs the configuration sync it starts. */
    public static void syncConfiguration() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.amazon.assetsync.arcus.action.ACTION_PERIODIC_SYNC")
                .setClass(app, ConfigurationSyncReceiver.class));
        runStartedService(ConfigurationSyncService.class);
    }

    /**
     * Delivers pending broadcasts, then runs the service started last of the given class, as
     * the system does: created, started, until it stops itself.
     */
    public static <T extends IntentService> Intent runStartedService(Class<T> type) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && !intent.getComponent().getClassName().equals(type.getName()));
        if (intent != null) {
            ServiceController<T> controller = Robolectric.buildService(type, intent).create().startCommand(0, 1);
            waitFor(type.getSimpleName() + " ends", 60000, () -> shadowOf(controller.get()).isStoppedBySelf());
            controller.destroy();
        }
        return intent;
    }

    /** Runs a call on a background thread: Room refuses the main thread. */
    public static <T> T inBackground(Callable<T> call) throws Exception {
        return Executors.newSingleThreadExecutor().submit(call).get();
    }

    /** Polls the condition for up to 20 seconds. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        waitFor(what, 20000, condition);
    }

    private static void waitFor(String what, long timeoutMs, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (!condition.call() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertTrue(what, condition.call());
    }

    /** The alarm scheduled to broadcast the action, or null. */
    public static ShadowAlarmManager.ScheduledAlarm scheduledAlarm(String action) {
        AlarmManager alarmManager = RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }
}
