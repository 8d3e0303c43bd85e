/*
 * Fetches a player token and the live stream for PlayerActivity, then applies the outcome in a
 * callback. run does the network work and returns a two-element array of the token source and the
 * stream response, with the response null when no token came back. onError reads its result as a
 * SourceInfo. It then either rewrites every server URL to the new path segment and restarts
 * playback, or shows a failure message.
 */
package app.core;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import online.bravoza.app.PlayerActivity;

public final class TokenRequest implements ThrowingCallable, ErrorCallback {
    public final PlayerActivity activity;
    public final long startTime;

    public TokenRequest(PlayerActivity activity, long startTime) {
        this.activity = activity;
        this.startTime = startTime;
    }

    public final Object run() throws Exception {
        PlayerActivity activity = this.activity;
        SourceInfo source = StreamApi.playerToken(false);
        // The log reads "ok" when a token came back, and otherwise shows the source's path.
        Log.i("cm-player", "token in " + (System.currentTimeMillis() - this.startTime) + " ms: " + (source.label.isEmpty() ? "none (" + source.path + ")" : "ok"));
        Object[] result;
        if (source.label.isEmpty()) {
            result = new Object[]{source, null};
        } else {
            HttpResult response = StreamApi.liveStreamRequest(activity.liveUrl, source.label);
            // Any status other than 401, including other errors, is passed back as is.
            if (response.statusCode != 401) {
                result = new Object[]{source, response};
            } else {
                // token rejected: drop it, fetch a fresh one and retry once
                StreamApi.clearToken();
                source = StreamApi.playerToken(false);
                // The retry happens only once, so a second 401 goes back to the caller unchanged.
                if (source.label.isEmpty()) return new Object[]{source, null};
                return new Object[]{source, StreamApi.liveStreamRequest(activity.liveUrl, source.label)};
            }
        }
        return result;
    }

    public final void onError(Object result, Exception error) {
        PlayerActivity activity = this.activity;
        SourceInfo source = (SourceInfo) result;
        if (source != null && !source.url.isEmpty()) {
            Iterator<StreamInfo4> it = ((ArrayList<StreamInfo4>) activity.servers).iterator();
            while (it.hasNext()) {
                StreamInfo4 server = it.next();
                // Replaces the first path segment after /api/s/ with source.url, so /api/s/old_1/x
                // becomes /api/s/NEW/x. URLs without such a segment stay as they are. Element 2 of
                // each item row gets the same rewrite.
                server.url = server.url.replaceFirst("/api/s/[A-Za-z0-9_.-]+/", "/api/s/" + source.url + "/");

                for (String[] parts : (List<String[]>) server.subtitles) {
                    parts[2] = parts[2].replaceFirst("/api/s/[A-Za-z0-9_.-]+/", "/api/s/" + source.url + "/");
                }
            }
            // A positive startTime becomes the resume point, and the attempt counter restarts at 0
            // before startPlayback.
            activity.resumePosition = this.startTime > 0 ? this.startTime : activity.resumePosition;
            activity.retryCount = 0;
            activity.startPlayback();
        } else if (source != null && "offline".equals(source.path)) {
            activity.showPlaybackError("You're offline.", null);
        } else {
            // A null source, or a path missing from errorMessages, falls back to the default pair
            // of lines. Otherwise elements 0 and 1 of the entry are shown.
            String route = source == null ? "" : source.path;
            String[] message = (String[]) PlayerActivity.errorMessages.get(route);
            activity.showPlaybackError(message != null ? message[0] : "You are not authorised", message != null ? message[1] : "This player only works inside the BravoZa app.");
        }
    }
}
