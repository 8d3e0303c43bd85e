/*
 * Gets a player token, then repeats the stream request while the reply is pending, posting each
 * progress object to the activity through a TaskRunner. The caller gets an Object array back. It
 * has two elements, the token and null, when no usable token was obtained. Otherwise it has three:
 * the token, the last response and that response's parsed JSON.
 */
package app.core;

import android.util.Log;

import app.task.TaskRunner;

import online.bravoza.app.PlayerActivity;

import org.json.JSONObject;

// Fetches a player token, then polls the stream endpoint once a second while it
// answers "pending", handing each progress object to the UI, for up to 4 minutes.
public final class TokenPollTask implements ThrowingCallable {
    public final PlayerActivity activity;
    public final long startTime;
    public final String url;

    public TokenPollTask(PlayerActivity activity, long startTime, String url) {
        this.activity = activity;
        this.startTime = startTime;
        this.url = url;
    }

    @Override
    public final Object run() throws java.lang.Exception {
            PlayerActivity playerActivity = activity;
            // t marks when run began, so the log splits the time since startTime into waiting to
            // start and fetching the token.
            long t = System.currentTimeMillis();
            SourceInfo pt = StreamApi.playerToken(false);
            Log.i("cm-player", "token in " + (System.currentTimeMillis() - startTime) + " ms (waited " + (t - startTime) + " ms to start): " + (pt.label.isEmpty() ? "none (" + pt.path + ")" : "ok"));
            if (!pt.label.isEmpty()) {
                playerActivity.unusedText = pt.label;
                // The four-minute limit is measured from here, so it includes the first request
                // and any 401 retry, and it is never reset.
                long pollStart = System.currentTimeMillis();
                HttpResult resp = StreamApi.streamRequest(this.url, playerActivity.item.id, playerActivity.season, playerActivity.episode, pt.label);
                // token refused: drop it, fetch a new one and repeat the request once
                if (resp.statusCode == 401) {
                    StreamApi.clearToken();
                    pt = StreamApi.playerToken(false);
                    if (pt.label.isEmpty()) return new Object[] { pt, null };
                    playerActivity.unusedText = pt.label;
                    resp = StreamApi.streamRequest(this.url, playerActivity.item.id, playerActivity.season, playerActivity.episode, pt.label);
                }
                JSONObject j = StreamApi.parseJsonOrEmpty(resp.message);
                // The loop ends on a failed request or on a reply without pending true. The values
                // left in resp and j are the ones the array returns.
                while (resp.isSuccess() && j.optBoolean("pending")) {
                    JSONObject prog = j.optJSONObject("progress");
                    playerActivity.runOnUiThread(new TaskRunner(playerActivity, prog, 21));
                    // The check comes after the UI post, so the last pending progress is still
                    // shown before giving up.
                    if (System.currentTimeMillis() - pollStart > 240000L
                            || playerActivity.isFinishing()) break;
                    // An interrupt during the sleep throws InterruptedException out of run, which
                    // declares Exception.
                    java.lang.Thread.sleep(1000L);
                    resp = StreamApi.streamRequest(this.url, playerActivity.item.id, playerActivity.season, playerActivity.episode, pt.label);
                    j = StreamApi.parseJsonOrEmpty(resp.message);
                }
                return new Object[] { pt, resp, j };
            }
            return new Object[] { pt, null };
    }
}
