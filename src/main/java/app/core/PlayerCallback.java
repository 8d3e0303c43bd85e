/*
 * Runs one player-related lookup in run and applies a result to PlayerActivity in onError, with
 * kind choosing the branch in each. Run's kind 1 returns the {season, episode} pair that onError's
 * kind 2 stores. Run's kind 3 returns the channel object that kind 4 turns into a playable server.
 * The default branch of each handles movie runtime. OnError's kind 0 reads a {SourceInfo,
 * HttpResult} pair and then retries, shows an error or adds the manifest's stream.
 */
package app.core;

import java.util.ArrayList;

import online.bravoza.app.PlayerActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import sources.FoundSource;

/**
 * Background work and result handling for PlayerActivity; {@code kind} selects the operation.
 */
public final class PlayerCallback implements ErrorCallback, ThrowingCallable {
    public final int kind;           // 0..4 selects the operation
    public final PlayerActivity activity;

    public PlayerCallback(PlayerActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onError(Object value, Exception error) {
        PlayerActivity a = activity;
        switch (kind) {
            case 0 -> { // loadStream
                // value is an Object[] of SourceInfo then HttpResult; a null pair means nothing
                // came back, and that is retried.
                Object[] pair = (Object[]) value;
                if (pair == null) { a.refreshSources(); return; }
                SourceInfo source = (SourceInfo) pair[0];
                HttpResult response = (HttpResult) pair[1];
                // No answer at all or a server error is retried instead of reported.
                if (response != null && (response.statusCode == 0 || response.statusCode >= 500)) { a.refreshSources(); return; }
                // With no response, the title and text come from errorMessages keyed by
                // source.path. A non-empty source.extra replaces the text and keeps only the
                // title, or uses Not available when the path has no entry. Example: an unknown
                // path with empty extra gives a null message, so the generic fallback text is
                // shown.
                String[] message = response == null
                        ? (source.extra.isEmpty()
                            ? (String[]) PlayerActivity.errorMessages.get(source.path)
                            : new String[]{PlayerActivity.errorMessages.containsKey(source.path)
                                    ? ((String[]) PlayerActivity.errorMessages.get(source.path))[0] : "Not available", source.extra})
                        : null;
                if (response == null) {
                    if ("offline".equals(source.path)) a.refreshSources();
                    else a.showFatalError(message != null ? message[0] : "Can't load channel",
                            message != null ? message[1] : "Something went wrong. Please try again.", message == null);
                    return;
                }
                // Set before the manifest check, so it holds the label even when the channel then
                // shows as unavailable.
                a.unusedText = source.label;
                JSONObject manifest = StreamApi.parseJsonOrEmpty(response.message);
                // Either a non-success status or a missing or empty src ends as Channel
                // unavailable.
                if (!response.isSuccess() || manifest.optString("src").isEmpty()) {
                    a.showFatalError("Channel unavailable",
                            "This channel is off air right now. Please try another one.", true);
                    return;
                }
                StreamInfo4 item = new StreamInfo4();
                item.name = "Live";
                item.url = manifest.optString("src");
                // type carries the stream type here: the manifest's type, or hls when it is
                // absent.
                item.type = manifest.optString("type", "hls");
                a.servers.add(item);
                a.finishLoading(new PlayerActivityTask(a, 11));
            }
            case 2 -> { // next episode
                // The int[] {season, episode} from run's kind 1, or null when no aired next
                // episode was found.
                a.nextEpisode = (int[]) value;
                a.updateControls();
            }
            case 4 -> { // fetchLiveChannel
                JSONObject channel = (JSONObject) value;
                // null comes from run's kind 3 when neither id nor name matched, including when
                // fetchChannels returned an empty list.
                if (channel == null) {
                    a.showFatalError("Channel unavailable",
                            "Our server can't be reached right now and this channel isn't in the public list. Try another one.",
                            true);
                    return;
                }
                StreamInfo4 item = new StreamInfo4();
                item.name = "Live";
                item.url = channel.optString("url");
                // The type is picked from the URL text: .mpd anywhere in it, in any case, gives
                // dash, otherwise hls. Example: a URL ending in Live.MPD?t=1 gives dash.
                String extension = item.url.toLowerCase();
                item.type = extension.contains(".mpd") ? "dash" : "hls";
                item.found = true;
                // The source repeats the stream's name, URL and type and adds header values;
                // HeaderInterceptor leaves out the empty origin, and the referer when the channel
                // has none.
                FoundSource resolver = new FoundSource();
                item.source = resolver;
                resolver.name = "Live";
                resolver.url = item.url;
                resolver.type = item.type;
                resolver.referer = channel.optString("referer");
                resolver.origin = "";
                resolver.userAgent = "BravoZaApp/6.3";
                a.servers.add(item);
                a.finishLoading(new PlayerActivityTask(a, 12));
            }
            default -> { // movie runtime
                // Runtime from run's default branch; null becomes 0 before it is stored in
                // runtimeMinutes.
                Integer minutes = (Integer) value;
                a.runtimeMinutes = minutes == null ? 0 : minutes;
            }
        }
    }

    @Override
    public Object run() {
        PlayerActivity a = activity;
        switch (kind) {
            case 1: { // next aired episode: in this season, else the first one of the next season
                // width is compared as the episode number, and mimeType is compared as text with
                // MediaItem.today(). An entry with an empty mimeType, or one ordering after today,
                // is skipped.
                ArrayList<TrackInfo> episodes = ApiClient.fetchEpisodes(a.item.id, a.season);
                String today = MediaItem.today();
                for (TrackInfo episode : episodes) {
                    if (episode.width == a.episode + 1 && !episode.mimeType.isEmpty() && episode.mimeType.compareTo(today) <= 0)
                        return new int[]{a.season, a.episode + 1};
                }
                // With no aired next episode in this season, look for the season whose count is
                // a.season + 1 and take its first listed episode, using that episode's width
                // rather than 1 as the episode number.
                DetailModel show = ApiClient.fetchDetails(a.item.id, "tv");
                if (show != null) for (CountedLabel season : (ArrayList<CountedLabel>) show.seasons) {
                    if (season.count != a.season + 1) continue;
                    ArrayList<TrackInfo> nextSeason = ApiClient.fetchEpisodes(a.item.id, season.count);
                    if (!nextSeason.isEmpty() && !nextSeason.get(0).mimeType.isEmpty() && nextSeason.get(0).mimeType.compareTo(today) <= 0)
                        return new int[]{season.count, nextSeason.get(0).width};
                }
                // Also null when the details can't be loaded or the show has no such season.
                return null;
            }
            case 3: { // fetchLiveChannel — by id, else by name
                // liveUrl is matched against the channel id, not against the stream URL.
                String idString = a.liveUrl;
                String channelName = a.liveName;
                // fetchChannels may download both playlists, so this branch can block for the
                // length of that fetch.
                JSONArray channels = LiveChannels.fetchChannels();
                JSONObject byName = null;
                for (int i = 0; i < channels.length(); i++) {
                    JSONObject channel = channels.optJSONObject(i);
                    if (channel == null) continue;
                    // An id match wins at once, even after a name match was seen; the first
                    // case-insensitive name match is kept only as a fallback, and an empty
                    // liveName turns that fallback off.
                    if (channel.optString("id").equals(idString)) return channel;
                    if (byName == null && !channelName.isEmpty() && channel.optString("name").equalsIgnoreCase(channelName)) byName = channel;
                }
                return byName;
            }
            default: { // movie runtime
                DetailModel movie = ApiClient.fetchDetails(a.item.id, "movie");
                // Missing details yield 0, matching the null handling in onError's default branch.
                return movie == null ? 0 : movie.runtime;
            }
        }
    }
}
