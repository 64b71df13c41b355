/*
 * Sends the SDK's HTTP calls to the server at baseUrl, each as a task on a shared thread pool. The
 * three public calls only choose a path, a query map and an optional JSON body, then hand them to
 * send. send builds the URL, writes any body, accepts only a 2xx status and reads the answer as
 * text. The listener then gets onStart followed by onSuccess with the text or its Gson-parsed
 * form, or by onFailure. setBaseUrl affects every request whose task starts after it, because send
 * reads baseUrl only when its task runs.
 */
package ir.tapsell.sdk.network.requests;

import android.content.Context;

import com.google.gson.Gson;

import ir.tapsell.sdk.PrefsStore;
import ir.tapsell.sdk.logging.DebugLogger;
import ir.tapsell.sdk.logging.ErrorLogger;
import ir.tapsell.sdk.model.AdViewState;
import ir.tapsell.sdk.network.response.ad.AdResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's calls to its server. Each runs on a worker thread, never on the caller's.
 */
public class RequestSender {

    private static final Gson gson = new Gson();
    /**
     * A cached pool starts a new thread whenever no idle one is free, so concurrent requests never
     * queue behind each other.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Marked volatile so that a URL set on the caller's thread is seen by the pool threads that
     * read it.
     */
    private static volatile String baseUrl = "http://localhost:8080";

    public static void setBaseUrl(String url) {
        baseUrl = url;
    }

    /**
     * Status 204 means no ad: onSuccess then receives null.
     */
    public static void requestAd(Context context, String zoneId, ResponseListener<AdResponse> listener) {
        Map<String, String> queryParams = new HashMap<String, String>();
        queryParams.put("zoneId", zoneId);
        // A null app id or user id stays in the map, and send then leaves that parameter out of
        // the URL.
        queryParams.put("appId", PrefsStore.getInstance().getAppId(context));
        queryParams.put("appUserId", PrefsStore.getInstance().getAppUserId(context));
        send("/ad", queryParams, null, AdResponse.class, listener);
    }

    public static void sendSuggestion(Context context, ResponseListener<String> listener, Map<String, String> queryParams) {
        send("/suggestion", queryParams, null, String.class, listener);
    }

    public static void sendViewState(Context context, AdViewState viewState, ResponseListener<String> listener) {
        // The view state goes as a JSON body with no query parameters, so the URL is just baseUrl
        // plus /view-state.
        send("/view-state", new HashMap<String, String>(), gson.toJson(viewState), String.class, listener);
    }

    private static <T> void send(final String path, final Map<String, String> queryParams, final String body,
                                 final Class<T> type, final ResponseListener<T> listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onStart();
                // Stays -1 when the failure comes before any status, for example a refused
                // connection, and onFailure receives it as it is.
                int code = -1;
                String text;
                try {
                    StringBuilder url = new StringBuilder(baseUrl).append(path);
                    // The first parameter kept opens the query with '?' and each later one uses
                    // '&'. The order is HashMap iteration order. For example, {zoneId=z 1} gives
                    // /ad?zoneId=z+1, because URLEncoder turns the space into '+'.
                    char separator = '?';
                    for (Map.Entry<String, String> param : queryParams.entrySet()) {
                        if (param.getValue() == null)
                            continue;
                        url.append(separator).append(param.getKey()).append('=')
                                .append(URLEncoder.encode(param.getValue(), "UTF-8"));
                        separator = '&';
                    }
                    DebugLogger.log("Sending " + url);
                    HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
                    if (body != null) {
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/json");
                        OutputStream out = connection.getOutputStream();
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                        out.close();
                    }
                    code = connection.getResponseCode();
                    // Integer division sorts the status: 204/100 is 2 and passes, while 404/100 is
                    // 4 and becomes an IOException carrying the real code into the catch block
                    // below.
                    if (code / 100 != 2)
                        throw new IOException("Server answered " + code);
                    text = readAll(connection.getInputStream());
                    connection.disconnect();
                } catch (Throwable t) {
                    ErrorLogger.report(t);
                    if (listener != null)
                        listener.onFailure(code, t);
                    return;
                }
                if (listener != null)
                    listener.onSuccess(type == String.class ? type.cast(text)
                            : text.isEmpty() ? null : gson.fromJson(text, type));
            }
        });
    }

    /**
     * Reads to the end in 4 KB chunks and decodes the bytes as UTF-8 only once all of them have
     * arrived, so a multi-byte character split across two reads still decodes correctly.
     */
    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int len = in.read(buffer); len >= 0; len = in.read(buffer))
            out.write(buffer, 0, len);
        in.close();
        return out.toString("UTF-8");
    }
}
