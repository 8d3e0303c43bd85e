/*
 * Sends a report to the player server in the background. Kind 2 is the playback summary that
 * PlayerActivity builds in onDestroy, posted as JSON with the app's key; the answer is ignored and
 * a failure is only logged.
 */
package core;

import android.content.Context;
import android.util.Log;

import app.core.StreamApi;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public final class ReportTask implements Runnable {
    public final Context context;
    public final JSONObject report;
    public final int kind;

    public ReportTask(Context context, JSONObject report, int kind) {
        this.context = context;
        this.report = report;
        this.kind = kind;
    }

    @Override
    public final void run() {
        try {
            Request request = new Request.Builder()
                    .url(StreamApi.playerBase() + "/api/telemetry?k=" + StreamApi.apiKey())
                    .post(RequestBody.create(report.toString(), MediaType.get("application/json")))
                    .build();
            try (Response response = Telemetry.client.newCall(request).execute()) {
                Log.i("CMSpeed", "summary sent: " + response.code());
            }
        } catch (Exception e) {
            Log.w("CMSpeed", "summary not sent: " + e);
        }
    }
}
