/*
 * The HTTP client for playback reports: the app client with short timeouts, so a report never
 * holds a worker for long.
 */
package core;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import online.bravoza.app.App;

public final class Telemetry {
    public static final OkHttpClient client = App.httpClient.newBuilder().connectTimeout(5L, TimeUnit.SECONDS)
            .readTimeout(5L, TimeUnit.SECONDS).build();
}
