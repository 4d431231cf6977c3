/*
 * Stand-in for the remote asset service (EASS) and its CDN, which can't be had here: a small HTTP
 * server on this machine's loopback that serves a folder of asset files, with every answer
 * computed from that folder.
 *
 * Layout: <folder>/<scopeID>/<name>/<version>/<attributes> is a file holding the bytes of that
 * flavor of the asset. Versions sort as text, the last first.
 *
 *   GET v2/assets/{scope}/{name}[?attributes=]       {"asset":{...}}
 *   GET eass/{v}/assets/manifest                     {"assetList":[...]}, every scope
 *   GET eass/{v}/assets/{scope}[?attributes=]        {"assetList":[...]}
 *   GET eass/{v}/assets/{scope}/{name}/list?versionID=&allMatchingFlavors=[&attributes=]
 *                                                    {"asset":{...}}
 *   GET cdn/{scope}/{name}/{version}/{attributes}    the file's bytes (the s3Url of a flavor)
 *
 * An asset is {"scopeID","name","mediaType","flavors":[{"version","attributes","s3Url"}]}. Every
 * call but the CDN's needs the token in the x-amz-access-token or authenticationID header, else
 * 403; an unknown asset or scope, or one with no flavor left by the filters, gives 404.
 *
 * Start: AssetServiceStub <folder> <port, 0 for a free one> <token>
 */
package com.amazon.assetsync.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetServiceStub {
    private final File mFolder;
    private final String mToken;
    private final HttpServer mServer;
    private final List<String> mRequests = Collections.synchronizedList(new ArrayList<String>());

    public AssetServiceStub(File folder, int port, String token) throws IOException {
        mFolder = folder;
        mToken = token;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        AssetServiceStub stub = new AssetServiceStub(new File(args[0]), Integer.parseInt(args[1]), args[2]);
        stub.start();
        System.out.println("Asset service stand-in serving " + args[0] + " at " + stub.url());
    }

    public void start() {
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    /**
     * @return the base URL, the host that the app's configuration is to name
     */
    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /**
     * @return the paths asked for so far, in order
     */
    public List<String> requests() {
        return mRequests;
    }

    private void handle(HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        mRequests.add(path);
        final List<String> segments = Arrays.asList(path.replaceFirst("^/", "").split("/"));
        final Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        try {
            if (segments.size() == 5 && segments.get(0).equals("cdn")) {
                final File file = new File(mFolder, String.join("/", segments.subList(1, 5)));
                send(exchange, file.isFile() ? 200 : 404, file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0]);
                return;
            }
            final String token = exchange.getRequestHeaders().containsKey("x-amz-access-token")
                    ? exchange.getRequestHeaders().getFirst("x-amz-access-token")
                    : exchange.getRequestHeaders().getFirst("authenticationID");
            if (!mToken.equals(token)) {
                send(exchange, 403, new byte[0]);
                return;
            }
            final JSONObject answer = answer(segments, query);
            if (answer == null) {
                send(exchange, 404, new byte[0]);
            } else {
                send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject answer(List<String> segments, Map<String, String> query) throws Exception {
        final String attributes = query.get("attributes");
        if (segments.size() == 4 && segments.get(0).equals("v2") && segments.get(1).equals("assets")) {
            return wrapAsset(asset(segments.get(2), segments.get(3), null, attributes, true));
        }
        if (segments.size() < 4 || !segments.get(0).equals("eass") || !segments.get(2).equals("assets")) {
            return null;
        }
        if (segments.size() == 4 && segments.get(3).equals("manifest")) {
            final JSONArray assetList = new JSONArray();
            for (String scope : list(mFolder)) {
                addAssets(assetList, scope, null);
            }
            return new JSONObject().put("assetList", assetList);
        }
        if (segments.size() == 4) {
            final JSONArray assetList = new JSONArray();
            addAssets(assetList, segments.get(3), attributes);
            return assetList.length() == 0 ? null : new JSONObject().put("assetList", assetList);
        }
        if (segments.size() == 6 && segments.get(5).equals("list")) {
            return wrapAsset(asset(segments.get(3), segments.get(4), query.get("versionID"), attributes,
                    !"false".equals(query.get("allMatchingFlavors"))));
        }
        return null;
    }

    private void addAssets(JSONArray assetList, String scope, String attributes) throws Exception {
        for (String name : list(new File(mFolder, scope))) {
            final JSONObject asset = asset(scope, name, null, attributes, true);
            if (asset != null) {
                assetList.put(asset);
            }
        }
    }

    private static JSONObject wrapAsset(JSONObject asset) throws Exception {
        return asset == null ? null : new JSONObject().put("asset", asset);
    }

    /**
     * @return the asset with its flavors that match the version and attributes (all where null),
     *         only the first unless allFlavors; null when none match
     */
    private JSONObject asset(String scope, String name, String version, String attributes, boolean allFlavors)
            throws Exception {
        final JSONArray flavors = new JSONArray();
        final List<String> versions = list(new File(mFolder, scope + "/" + name));
        Collections.reverse(versions);
        for (String flavorVersion : versions) {
            for (String flavorAttributes : list(new File(mFolder, scope + "/" + name + "/" + flavorVersion))) {
                if ((version == null || version.isEmpty() || version.equals(flavorVersion))
                        && (attributes == null || attributes.equals(flavorAttributes))
                        && (allFlavors || flavors.length() == 0)) {
                    flavors.put(new JSONObject()
                            .put("version", flavorVersion)
                            .put("attributes", flavorAttributes)
                            .put("s3Url", url() + "/cdn/" + scope + "/" + name + "/" + flavorVersion + "/" + flavorAttributes));
                }
            }
        }
        if (flavors.length() == 0) {
            return null;
        }
        final String mediaType = URLConnection.guessContentTypeFromName(name);
        return new JSONObject()
                .put("scopeID", scope)
                .put("name", name)
                .put("mediaType", mediaType == null ? "application/octet-stream" : mediaType)
                .put("flavors", flavors);
    }

    private static List<String> list(File folder) {
        final String[] names = folder.list();
        final List<String> sorted = new ArrayList<>(names == null ? Collections.<String>emptyList() : Arrays.asList(names));
        Collections.sort(sorted);
        return sorted;
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        final Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String parameter : rawQuery.split("&")) {
                final String[] pair = parameter.split("=", 2);
                query.put(URLDecoder.decode(pair[0], "UTF-8"), pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : null);
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
