/*
 * Runs the bound service end to end under Robolectric, against a local AssetServiceStub that
 * serves a temporary folder and is named by a freshly synced configuration. Each test hands a
 * Client to a service call and waits on its latches: mDone opens on onError or onAssetEOF, and
 * mAvailable opens on onAssetAvailable. Successful answers are read as UTF-8 from the
 * AudioStreamDataStream's pipe. The last test checks that a DataStream written into a Parcel can
 * be rebuilt and read on the other side.
 */
package com.amazon.assetsync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;

import amazon.speech.io.AudioStreamDataStream;
import amazon.speech.io.DataStream;

import com.amazon.assetsync.service.AssetSyncService;
import com.amazon.assetsync.stubs.AssetServiceStub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * getAsset, getAssetMetadata and getAssetList, as a client calls them on the bound service.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientJobsTest {
    private AssetServiceStub mStub;
    private IAssetSyncService mService;

    /** Records what the service reports to the client. */
    static class Client extends IAssetCallback.Stub {
        /**
         * read awaits mDone first and this second, so it works whichever callback arrives first.
         */
        final CountDownLatch mAvailable = new CountDownLatch(1);
        final CountDownLatch mDone = new CountDownLatch(1);
        /**
         * Written by the callbacks and read by the test after the latches; volatile so that the
         * test sees them.
         */
        volatile DataStream mDataStream;
        volatile Integer mError;
        volatile Boolean mEofSuccessful;
        volatile String mEofMessage;

        @Override
        public void onAssetAvailable(DataStream dataStream) {
            mDataStream = dataStream;
            mAvailable.countDown();
        }

        @Override
        public void onError(int error, String message) {
            // Both onError and onAssetEOF open mDone, so a test waits for either ending in the
            // same way.
            mError = error;
            mDone.countDown();
        }

        @Override
        public void onAssetEOF(boolean successful, String errorMessage) {
            mEofSuccessful = successful;
            mEofMessage = errorMessage;
            mDone.countDown();
        }

        /** Waits for the end, then reads the whole stream. */
        String read() throws Exception {
            assertTrue("no answer", mDone.await(20, TimeUnit.SECONDS));
            // An error also opens mDone, so a non-null mError is what tells the error ending apart
            // from the normal one.
            assertNull("error " + mError, mError);
            assertTrue("no stream", mAvailable.await(20, TimeUnit.SECONDS));
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // transferTo copies until end of data, which comes when the service closes its writing
            // stream; the try block then closes the reading end.
            try (InputStream in = ((AudioStreamDataStream) mDataStream).createInputStream()) {
                in.transferTo(bytes);
            }
            return bytes.toString("UTF-8");
        }

        int error() throws Exception {
            assertTrue("no answer", mDone.await(20, TimeUnit.SECONDS));
            // Unboxes mError, so a call that ended without an error fails here with
            // NullPointerException rather than an assertion.
            return mError;
        }
    }

    @Before
    public void setUp() throws Exception {
        // Must run before the stub, sign-in and configuration are set up, or they would mix with
        // state left by an earlier test.
        TestSupport.reset();
        File folder = Files.createTempDirectory("assets").toFile();
        // hello.txt gets one flavor in version 1 and two in version 2, three in all, and voice.bin
        // makes scope speech hold two assets.
        TestSupport.addAsset(folder, "speech", "hello.txt", "1", "default", "old bytes");
        TestSupport.addAsset(folder, "speech", "hello.txt", "2", "default", "hello world");
        TestSupport.addAsset(folder, "speech", "hello.txt", "2", "en-US", "hello US");
        TestSupport.addAsset(folder, "speech", "voice.bin", "1", "default", "voice");
        // The stub accepts TestSupport.TOKEN; getAssetErrors signs in with another token to see it
        // refuse.
        mStub = new AssetServiceStub(folder, 0, TestSupport.TOKEN);
        mStub.start();
        TestSupport.signIn(TestSupport.TOKEN);
        // The configuration maps the PFM to the stub's url, and syncConfiguration loads it, so the
        // service built next sends its requests to the stub.
        TestSupport.writeConfiguration(mStub.url(), new JSONObject());
        TestSupport.syncConfiguration();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AssetSyncService.class);
        AssetSyncService service = Robolectric.buildService(AssetSyncService.class, intent).create().get();
        // onBind returns the AssetSyncServer, and asInterface over a local binder yields that same
        // object, so the calls run on the test thread.
        mService = IAssetSyncService.Stub.asInterface(service.onBind(intent));
    }

    @After
    public void tearDown() {
        mStub.stop();
    }

    @Test
    public void getAssetStreamsTheFileThenEof() throws Exception {
        Client client = new Client();
        // A null version returns "hello world", version 2's default flavor, not version 1's "old
        // bytes".
        mService.getAsset("speech.hello.txt", null, "DEVICE_THEN_CLOUD_IF_MISSING", 10000, client);
        assertEquals("hello world", client.read());
        // A successful end carries no message.
        assertEquals(Boolean.TRUE, client.mEofSuccessful);
        assertNull(client.mEofMessage);
    }

    @Test
    public void getAssetErrors() throws Exception {
        Client unknown = new Client();
        // "speech.missing" splits into scope speech and name missing, which the folder lacks, so
        // NOT_FOUND (3) arrives through onError.
        mService.getAsset("speech.missing", null, "DEVICE_THEN_CLOUD_IF_MISSING", 10000, unknown);
        assertEquals(AssetSyncError.NOT_FOUND.getValue(), unknown.error());

        // A name with no dot fails while the request is built, so it is thrown at the call instead
        // of being reported to the callback.
        assertThrows(IllegalArgumentException.class,
                () -> mService.getAsset("nodot", null, "DEVICE_THEN_CLOUD_IF_MISSING", 10000, new Client()));

        TestSupport.signIn("wrong-token");
        Client refused = new Client();
        mService.getAsset("speech.hello.txt", null, "DEVICE_THEN_CLOUD_IF_MISSING", 10000, refused);
        // A refused token ends as INTERNAL_ERROR (1), with no code of its own.
        assertEquals(AssetSyncError.INTERNAL_ERROR.getValue(), refused.error());
        // The first 403 is retried once through the auth step.
        assertEquals(2, mStub.requests().stream().filter(p -> p.equals("/v2/assets/speech/hello.txt")).count());

        // Clearing the account property signs the device out; the list call then ends in
        // INTERNAL_ERROR as well.
        System.clearProperty("assetsync.map.account");
        Client signedOut = new Client();
        mService.getAssetList("speech", null, 10000, signedOut);
        assertEquals(AssetSyncError.INTERNAL_ERROR.getValue(), signedOut.error());
    }

    @Test
    public void getAssetMetadataStreamsTheMatchingFlavors() throws Exception {
        Client client = new Client();
        // Of version 2's two flavors only en-US matches, and its s3Url is the stub's /cdn path
        // built from scope, name, version and attributes.
        mService.getAssetMetadata("speech", "hello.txt", "2", "DEVICE_THEN_CLOUD_IF_MISSING", 10000, "en-US", client);
        JSONObject asset = new JSONObject(client.read()).getJSONObject("asset");
        assertEquals("hello.txt", asset.getString("name"));
        JSONArray flavors = asset.getJSONArray("flavors");
        assertEquals(1, flavors.length());
        assertEquals("en-US", flavors.getJSONObject(0).getString("attributes"));
        assertEquals(mStub.url() + "/cdn/speech/hello.txt/2/en-US", flavors.getJSONObject(0).getString("s3Url"));
    }

    @Test
    public void getAssetListStreamsTheScopesAssets() throws Exception {
        Client client = new Client();
        mService.getAssetList("speech", null, 10000, client);
        JSONArray assets = new JSONObject(client.read()).getJSONArray("assetList");
        // hello.txt comes first and lists three flavors, one from version 1 and two from version
        // 2, so the list spans versions.
        assertEquals(2, assets.length());
        assertEquals("hello.txt", assets.getJSONObject(0).getString("name"));
        assertEquals(3, assets.getJSONObject(0).getJSONArray("flavors").length());
        assertEquals("voice.bin", assets.getJSONObject(1).getString("name"));
    }

    @Test
    public void dataStreamTravelsInAParcel() throws Exception {
        // The stream is parcelled before anything is written, so the copying thread that
        // writeToParcel starts waits on the empty pipe.
        DataStream stream = DataStream.create(16);
        Parcel parcel = Parcel.obtain();
        stream.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // CREATOR reads the class name that writeToParcel put first, then builds the receiving
        // side over the pipe's read descriptor.
        DataStream received = DataStream.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        byte[] sent = "across processes".getBytes(StandardCharsets.UTF_8);
        // Closing the writer ends the in-process pipe, so the background copy reaches end of data
        // and closes the descriptor it writes to.
        try (OutputStream out = stream.createOutputStream()) {
            out.write(sent);
        }
        // Robolectric's pipe is a file: its end of data can come before the bytes, so poll.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = ((AudioStreamDataStream) received).createInputStream();
        long deadline = System.currentTimeMillis() + 10000;
        // Reads until all 16 bytes of "across processes" arrive or 10 s pass; here a -1 means no
        // bytes yet rather than the end.
        while (bytes.size() < sent.length && System.currentTimeMillis() < deadline) {
            int b = in.read();
            if (b < 0) {
                Thread.sleep(10);
            } else {
                bytes.write(b);
            }
        }
        assertArrayEquals(sent, bytes.toByteArray());
    }
}
