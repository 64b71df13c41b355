package adserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * Stand-in for the SDK's ad server, on loopback at a port chosen at start. Each ad request for a
 * zone it was given gets a new ad (fresh ids, the zone's video served here); any other zone gets
 * 204, no ad. It keeps and prints what it is sent: ad requests, suggestion reports, view states.
 */
public class AdServerStandIn {

    public final List<Map<String, String>> adRequests = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    public final List<Map<String, String>> suggestionReports = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    public final List<String> viewStates = Collections.synchronizedList(new ArrayList<String>());
    /**
     * The zone of each video request, served or not.
     */
    public final List<String> videoRequests = Collections.synchronizedList(new ArrayList<String>());

    private final Map<String, File> zoneVideos;
    private final long validityMillis;
    private final Map<String, Object> condition;
    private final HttpServer server;

    /**
     * conditionPackage, when not null, gives each ad an install condition: that package at
     * conditionMinVersion or above.
     */
    public AdServerStandIn(Map<String, File> zoneVideos, long validityMillis, String conditionPackage,
                           int conditionMinVersion) throws IOException {
        this.zoneVideos = zoneVideos;
        this.validityMillis = validityMillis;
        if (conditionPackage == null) {
            condition = null;
        } else {
            condition = new LinkedHashMap<String, Object>();
            condition.put("conditionType", 1);
            condition.put("packageName", conditionPackage);
            condition.put("minVersionCode", conditionMinVersion);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/ad", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> query = query(exchange);
                adRequests.add(query);
                String zoneId = query.get("zoneId");
                if (!AdServerStandIn.this.zoneVideos.containsKey(zoneId)) {
                    log("ad request " + query + ": no ad");
                    answer(exchange, 204, null);
                    return;
                }
                Map<String, Object> ad = new LinkedHashMap<String, Object>();
                ad.put("suggestionId", UUID.randomUUID().toString());
                ad.put("callToActionId", UUID.randomUUID().toString());
                ad.put("videoUrl", getBaseUrl() + "/video/" + zoneId);
                ad.put("validityPeriod", AdServerStandIn.this.validityMillis);
                if (condition != null)
                    ad.put("condition", condition);
                String json = new Gson().toJson(ad);
                log("ad request " + query + ": " + json);
                answer(exchange, 200, json.getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext("/video/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String zoneId = exchange.getRequestURI().getPath().substring("/video/".length());
                videoRequests.add(zoneId);
                File video = AdServerStandIn.this.zoneVideos.get(zoneId);
                log("video " + zoneId + (video == null ? ": not found" : ": " + video.length() + " bytes"));
                if (video == null)
                    answer(exchange, 404, null);
                else
                    answer(exchange, 200, Files.readAllBytes(video.toPath()));
            }
        });
        server.createContext("/suggestion", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> query = query(exchange);
                suggestionReports.add(query);
                log("suggestion report " + query);
                answer(exchange, 200, null);
            }
        });
        server.createContext("/view-state", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                InputStream in = exchange.getRequestBody();
                String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                viewStates.add(body);
                log("view state " + body);
                answer(exchange, 200, null);
            }
        });
        server.start();
        log("listening at " + getBaseUrl());
    }

    public String getBaseUrl() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0)
                    params.put(pair.substring(0, equals),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
        exchange.close();
    }

    private static void log(String message) {
        System.out.println("AdServer: " + message);
    }
}
