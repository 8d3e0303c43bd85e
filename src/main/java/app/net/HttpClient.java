/*
 * Blocking GET over App.httpClient (so the User-Agent interceptor and the retry setting apply),
 * with per-call connect and read timeouts in ms and optional extra headers. Any status comes back
 * as HttpResult(status, body); only a failure to connect or read throws. execute and request are
 * the names other callers use for the same call; flags is passed as 0 by every caller.
 */
package app.net;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.core.HttpResult;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import online.bravoza.app.App;

public final class HttpClient {
    public static HttpResult get(String url, Map<String, String> headers, int connectMs, int readMs, int flags) throws IOException {
        OkHttpClient client = App.httpClient.newBuilder()
                .connectTimeout(connectMs, TimeUnit.MILLISECONDS)
                .readTimeout(readMs, TimeUnit.MILLISECONDS)
                .build();
        Request.Builder request = new Request.Builder().url(url);
        if (headers != null) {
            for (Map.Entry<String, String> h : headers.entrySet()) request.header(h.getKey(), h.getValue());
        }
        try (Response response = client.newCall(request.build()).execute()) {
            ResponseBody body = response.body();
            return new HttpResult(response.code(), body == null ? "" : body.string());
        }
    }

    public static HttpResult execute(String url, Map<String, String> headers, int connectMs, int readMs, int flags) throws IOException {
        return get(url, headers, connectMs, readMs, flags);
    }

    public static HttpResult request(String url, Map<String, String> headers, int connectMs, int readMs, int flags) throws IOException {
        return get(url, headers, connectMs, readMs, flags);
    }
}
