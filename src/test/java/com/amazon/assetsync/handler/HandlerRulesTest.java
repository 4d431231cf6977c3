/*
 * Checks the rules the job handlers rely on by calling each piece directly, with no server
 * involved. The pieces are the manifest and metadata parsers, GetAssetRequest's name split and
 * argument checks, AssetSyncSyncUtil's interval check, MultiStepRequestHandler's timeout and
 * UpdateAssetDataStep's writing of downloaded bodies. setUp initialises MetricUtils with the
 * application before each test. The download test works in its own temporary directory, so the
 * tests share no files.
 */
package com.amazon.assetsync.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.amazon.assetsync.AssetRequestPolicy;
import com.amazon.assetsync.AssetSyncError;
import com.amazon.assetsync.auth.Callback;
import com.amazon.assetsync.config.AssetSyncConfigurationImpl;
import com.amazon.assetsync.handler.getAssetManifest.GetAssetManifestSuccessfulResponse;
import com.amazon.assetsync.handler.getAssetManifest.steps.UpdateAssetDataStep;
import com.amazon.assetsync.handler.getAssetManifest.steps.responseparser.impl.AssetManifestResponseParserImpl;
import com.amazon.assetsync.handler.getasset.GetAssetRequest;
import com.amazon.assetsync.handler.getasset.steps.MetadataResponseParserImpl;
import com.amazon.assetsync.handler.infra.core.ErrorResponse;
import com.amazon.assetsync.handler.infra.core.RequestHandlerContext;
import com.amazon.assetsync.handler.infra.core.Response;
import com.amazon.assetsync.handler.infra.db.AssetSyncDatabase;
import com.amazon.assetsync.handler.infra.db.entity.Asset;
import com.amazon.assetsync.handler.infra.http.HttpExecutionContext;
import com.amazon.assetsync.handler.infra.multistep.MultiStepRequestHandler;
import com.amazon.assetsync.metrics.MetricUtils;
import com.amazon.assetsync.sync.AssetSyncSyncUtil;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.ResponseBody;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import okio.Okio;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules that the jobs rest on: parsing, asset names, the sync interval, request timeouts and
 * where downloads may be written.
 */
@RunWith(RobolectricTestRunner.class)
public class HandlerRulesTest {
    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        MetricUtils.init(mApp);
    }

    @Test
    public void parsersKeepUsableFlavorsAndRejectMalformedDocuments() {
        // The version 1 flavor has an empty s3Url and is dropped, leaving one entry keyed as
        // scope.name:version, here "s.n:2".
        Map<String, Asset> assets = new AssetManifestResponseParserImpl().extractAssetMetadata(
                "{\"assetList\":[{\"scopeID\":\"s\",\"name\":\"n\",\"mediaType\":\"text/plain\",\"flavors\":["
                        + "{\"version\":\"1\",\"s3Url\":\"\"},{\"version\":\"2\",\"s3Url\":\"https://cdn.example/n\"}]}]}");
        assertEquals(1, assets.size());
        assertEquals("https://cdn.example/n", assets.get("s.n:2").getUrl());
        // An empty body yields an empty map, while JSON that has no assetList throws.
        assertTrue(new AssetManifestResponseParserImpl().extractAssetMetadata("").isEmpty());
        assertThrows(IllegalArgumentException.class,
                () -> new AssetManifestResponseParserImpl().extractAssetMetadata("{\"assets\":[]}"));

        // extractS3Url takes the first flavor's URL, and an empty flavors array throws instead of
        // returning null.
        assertEquals("https://cdn.example/first", new MetadataResponseParserImpl().extractS3Url(
                "{\"asset\":{\"flavors\":[{\"s3Url\":\"https://cdn.example/first\"},{\"s3Url\":\"https://cdn.example/second\"}]}}"));
        assertThrows(IllegalArgumentException.class,
                () -> new MetadataResponseParserImpl().extractS3Url("{\"asset\":{\"flavors\":[]}}"));
    }

    @Test
    public void assetNamesSplitAtTheirFirstDot() {
        // The name splits at its first dot, so "scope.name.v2" gives the scope "scope" and the
        // asset name "name.v2".
        GetAssetRequest request = new GetAssetRequest("scope.name.v2", null, AssetRequestPolicy.DEVICE_ONLY, 1);
        assertEquals("scope", request.scopeId());
        assertEquals("name.v2", request.assetName());
        // Each of these is rejected: an empty scope, an empty name, and a name with no dot.
        for (String name : new String[] {".name", "scope.", "name"}) {
            assertThrows(name, IllegalArgumentException.class,
                    () -> new GetAssetRequest(name, null, AssetRequestPolicy.DEVICE_ONLY, 1));
        }
        // A last argument of 0 is rejected where 1 is accepted.
        assertThrows(IllegalArgumentException.class,
                () -> new GetAssetRequest("scope.name", null, AssetRequestPolicy.DEVICE_ONLY, 0));
    }

    @Test
    public void syncIsDueOnlyOnceTheIntervalHasPassed() {
        // The interval is given in seconds: with 10 s, 11000 ms elapsed is due and 5000 ms is not;
        // with 2592000 s, one day (86400000 ms) elapsed must not count as due.
        long now = System.currentTimeMillis();
        assertTrue(AssetSyncSyncUtil.checkTimeElapsedGreaterThanSyncInterval(now - 11000, 10));
        assertFalse(AssetSyncSyncUtil.checkTimeElapsedGreaterThanSyncInterval(now - 5000, 10));
        // 30 days in milliseconds overflows an int.
        assertFalse(AssetSyncSyncUtil.checkTimeElapsedGreaterThanSyncInterval(now - 86400000L, 2592000));
    }

    @Test
    public void unansweredRequestTimesOutOnce() throws Exception {
        // The context uses the default configuration, the Room database and the app's files
        // directory.
        HttpExecutionContext context = new HttpExecutionContext(new AssetSyncConfigurationImpl(),
                AssetSyncDatabase.getInstance(mApp), mApp.getFilesDir());
        // This holds the context the step received; the step never answers, so only the handler's
        // own timeout can produce a response.
        AtomicReference<RequestHandlerContext> handling = new AtomicReference<>();
        List<Response> responses = new CopyOnWriteArrayList<>();
        CountDownLatch answered = new CountDownLatch(1);

        // The request is a lambda returning 50; because the step stays silent, the handler must
        // answer on its own.
        new MultiStepRequestHandler(context, (requestContext, callback) -> handling.set(requestContext))
                .handle(() -> 50, response -> {
                    responses.add(response);
                    answered.countDown();
                });
        // This blocks until that self-made response arrives.
        answered.await();
        // A success set after the timeout must not produce a second response, and the context must
        // already be marked cancelled.
        handling.get().setResponse(new GetAssetManifestSuccessfulResponse());

        assertEquals(1, responses.size());
        assertEquals(AssetSyncError.TIMEOUT, ((ErrorResponse) responses.get(0)).error());
        assertTrue(handling.get().isCancelled());
    }

    @Test
    public void downloadsAreWrittenWholeAndOnlyInsideTheStorageDirectory() throws Exception {
        // The storage directory sits inside a temporary root, so a write escaping to ../outside
        // would land in the root where the test can see it.
        File root = Files.createTempDirectory("storage").toFile();
        File files = new File(root, "files");
        files.mkdir();
        List<Object> written = new CopyOnWriteArrayList<>();
        AtomicReference<AssetSyncError> error = new AtomicReference<>();
        // The callback keeps every success and the most recent error.
        Callback callback = new Callback() {
            @Override
            public void onSuccess(Object result) {
                written.add(result);
            }

            @Override
            public void onError(AssetSyncError assetSyncError, String message) {
                error.set(assetSyncError);
            }
        };

        Asset inside = new Asset("inside", "s", "1", "text/plain", "https://cdn.example/inside", 1);
        // The latch counts one per download, and each of the three calls must count down whether
        // it succeeds or fails.
        CountDownLatch latch = new CountDownLatch(3);
        // The body is written to a file in the storage directory named after the asset.
        new UpdateAssetDataStep().processSuccessfulHTTPReadResponse(body("in"), null, inside, callback, latch, files);
        assertNull(error.get());
        assertEquals(inside, written.get(0));
        assertEquals("in", new String(Files.readAllBytes(new File(files, "inside").toPath()), StandardCharsets.UTF_8));

        // A name with ../ resolves outside the storage directory, so it fails with INTERNAL_ERROR
        // and no file appears in the root.
        Asset outside = new Asset("../outside", "s", "1", "text/plain", "https://cdn.example/outside", 1);
        new UpdateAssetDataStep().processSuccessfulHTTPReadResponse(body("out"), null, outside, callback, latch, files);
        assertEquals(AssetSyncError.INTERNAL_ERROR, error.get());
        assertFalse(new File(root, "outside").exists());

        // The error is reset so the next assertion sees only the error caused by the broken
        // stream.
        error.set(null);
        // The stream yields "par" and then throws, as a connection dropped partway through the
        // body would.
        InputStream cut = new SequenceInputStream(new ByteArrayInputStream("par".getBytes(StandardCharsets.UTF_8)),
                new InputStream() {
                    @Override
                    public int read() throws IOException {
                        throw new IOException("connection reset");
                    }
                });
        Asset broken = new Asset("broken", "s", "1", "text/plain", "https://cdn.example/broken", 1);
        // The body has an unknown length (-1) and reads from that stream; the partial file must
        // not remain after the failure.
        new UpdateAssetDataStep().processSuccessfulHTTPReadResponse(body("").newBuilder()
                .body(ResponseBody.create(null, -1, Okio.buffer(Okio.source(cut)))).build(), null, broken, callback, latch, files);
        assertEquals(AssetSyncError.INTERNAL_ERROR, error.get());
        assertFalse("no partial body is left", new File(files, "broken").exists());
        // Only the first of the three downloads succeeded.
        assertEquals(1, written.size());
        assertEquals("every download releases the wait", 0, latch.getCount());
    }

    /**
     * This builds a minimal 200 response around the given text; the request and protocol are set
     * because OkHttp's builder requires them.
     */
    private static com.squareup.okhttp.Response body(String content) {
        return new com.squareup.okhttp.Response.Builder()
                .request(new Request.Builder().url("https://cdn.example/asset").build())
                .protocol(Protocol.HTTP_1_1)
                .code(200)
                .body(ResponseBody.create(null, content.getBytes(StandardCharsets.UTF_8)))
                .build();
    }
}
