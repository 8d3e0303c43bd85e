/*
 * Runs full-screen video playback for a title's movie or episode, a live stream, or a saved
 * (possibly still unfinished) download. onCreate reads the intent, builds the root view and
 * loading screen, then calls loadSources, which either builds one local server from the download
 * or starts background search or live tasks whose results fill `servers`. finishLoading eventually
 * leads to setupPlayer, which picks a server, builds the player and the control overlay, and calls
 * startPlayback. Failures move through tryNextServer and switchServer, while the side panels are
 * rebuilt by renderPanel from `openPanel`. Delayed PlayerActivityTask runnables posted on `root` carry
 * timeouts and ticks, and each restart or teardown must remove them.
 */
package online.bravoza.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.Rational;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.FileDataSource;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.trackselection.AdaptiveTrackSelection;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.upstream.DefaultAllocator;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.SubtitleView;

import app.core.ActivityInsetsListener;
import app.core.ApiClient;
import app.core.AsyncCallbackTask;
import app.core.ContentLoader;
import app.core.DeferredPlayback;
import app.core.AudioTrackTask;
import app.core.ChannelSwitchTask;
import app.core.DownloadIndex;
import app.core.DownloadItem;
import app.core.FindCache;
import app.core.GestureTouchListener;
import app.core.ItemData;
import app.core.LanguageCodes;
import app.core.MediaCacheHolder;
import app.core.MediaItem;
import app.core.PlayerActivityTask;
import app.core.PlayerClickListener;
import app.core.PlayerEventListener;
import app.core.PlayerGestureListener;
import app.core.PlayerSeekBarListener;
import app.core.ProgressRingView;
import app.core.RankUtils;
import app.core.SegmentState;
import app.core.SegmentedDownload;
import app.core.SessionStarter;
import app.core.SortComparator;
import app.core.SpeedClickListener;
import app.core.SpeedProber;
import app.core.SpinnerView;
import app.core.StreamApi;
import app.core.StreamCallback;
import app.core.StreamInfo4;
import app.core.StreamSearch;
import app.core.StreamSearcher;
import app.core.TaggedValue;
import app.core.TokenPollTask;
import app.core.TokenRequest;
import app.core.WatchProgressTracker;
import app.core.WindowInsetsHelper;
import app.sort.MultiTypeComparator;
import app.task.TaskRunner;

import core.ArgClick;
import app.core.MeshCore;
import core.ContextTask;
import core.CutoutMode;
import core.FlowLayout;
import app.core.HeaderInterceptor;
import core.HlsFiles;
import app.core.DhtNode;
import app.core.PipCompat;
import app.core.PlayerCallback;
import app.core.PlayerTask;
import app.core.PlaybackResumer;
import core.ReportTask;
import core.RunnableClick;
import app.core.RemoteConfig;
import core.SubtitleCues;
import core.WatchState;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import sources.FoundSource;

import storage.LibraryStore;

import strings.Concat;

import ui.Views;

import okhttp3.OkHttpClient;

@SuppressWarnings({"unchecked", "rawtypes"})
public class PlayerActivity extends Activity {
    // Static, so it is shared by every instance: startPlayback sets it to the current server's
    // FoundSource only when that server was found on the device, otherwise null, and onDestroy
    // clears it.
    public static volatile FoundSource activeFoundSource;
    // Incremented in onCreate and decremented in onDestroy, floored at zero so an unbalanced
    // destroy cannot make it negative.
    public static volatile int instanceCount;
    // Each value is a two-element array, heading first and message second, the same pair
    // showFatalError takes as its first two arguments.
    public static final HashMap<String, String[]> errorMessages = new HashMap<>();
    // Rows of {key, label}: the key is what aspectMode stores and applyAspect switches on, and the
    // label is the chip text in the settings panel.
    public static final String[][] aspectModes;
    public FrameLayout loadingScreen;
    // Reset to false on every startPlayback; while true, addFoundSource will not jump onto a newly
    // found server even if the error overlay is showing.
    public boolean autoSwitchBlocked;
    public FrameLayout controlsOverlay;
    public int retryCount;
    public FrameLayout settingsScrim;
    // Filled from the saved quality preference in startPlayback, and only for streamed, non-live
    // playback.
    public int preferredQuality;
    public FrameLayout centerControls;
    public FrameLayout errorOverlay;
    public SubtitleCues loadedSubtitles;
    public LinearLayout topBar;
    public LinearLayout bottomBar;
    public long lastSeekAt;
    public LinearLayout panelBox;
    public TextView titleView;
    public TextView positionView;
    // While non-null with winner below zero, setupPlayer defers to a SessionStarter instead of building
    // the player; once winner is set, the winning candidate decides serverIndex and
    // startBitrateEstimate.
    public SegmentedDownload speedRace;
    public TextView durationView;
    // Guards against launching a second SessionStarter when setupPlayer is called again before the race
    // has a winner.
    public boolean raceStarting;
    public TextView audioButton;
    // True when the server came from the saved preference or from switchServer with remember set;
    // the server panel then leaves "Auto" unselected and the playback summary reports it as 3.
    public boolean serverChosenManually;
    public TextView qualityButton;
    public TextView serverButton;
    // Bits per second handed to createPlayer, which copies it into every network type of the
    // bandwidth meter's initial estimates; zero leaves the defaults untouched.
    public long startBitrateEstimate;
    public TextView toastView;
    public TextView statusView;
    public DefaultBandwidthMeter bandwidthMeter;
    public TextView progressView;
    // Written by createPlayer on each call; setupPlayer copies it into bandwidthMeter right after
    // the player is built.
    public DefaultBandwidthMeter latestBandwidthMeter;
    public TextView nextButton;
    public DefaultBandwidthMeter previousBandwidthMeter;
    public SeekBar seekBar;
    public WatchProgressTracker playerListener;
    public TextView liveBadge;
    public WatchProgressTracker probeListener;
    public ImageView playPauseIcon;
    public ProgressRingView loadingRing;
    // Set only on the first startPlayback of the activity, so server switches do not reset the
    // join-time measurement sent in the summary.
    public long playRequestedAt;
    public long firstFrameAt;
    public long stallStartedAt;
    public boolean userSeeking;
    public long stallTotalMs;
    public MediaItem item;
    public long watchedMs;
    // Mirrors the latest picture-in-picture callback; onStop keeps playback running only while
    // this is true.
    public boolean inPictureInPicture;
    public long lastProgressAt;
    public long searchStartedAt;
    public int stallCount;
    public int qualitySwitches;
    public int failoverCount;
    public boolean isLive;
    public int maxHeight;
    public DownloadItem download;
    public int bufferWarnings;
    // File name of a trimmed playlist built in onCreate for an unfinished HLS download; null for
    // everything else, and saveHistory then trusts the download's stored duration.
    public String partialPlaylist;
    // Ensures onDestroy sends at most one playback summary per activity.
    public boolean summarySent;
    public Runnable pendingAction;
    public StreamSearcher peerSession;
    public boolean promptShown;
    // Flips on the first source added by addFoundSource, which is the one that ends the loading
    // screen; later sources only update the panel or trigger a switch.
    public boolean sourcesReady;
    public ExoPlayer probePlayer;
    public AudioManager audioManager;
    public View gestureOverlay;
    public int checkedServers;
    public int totalServers;
    public int gestureStartVolume;
    public int serverIndex;
    public int gestureStartBrightness;
    public volatile int searchGeneration;
    public long loadStartedAt;
    // Subtitle list waiting for the next addFoundSource call, which takes it and clears the field
    // even when it rejects the URL.
    public CopyOnWriteArrayList pendingSubtitles;
    public OkHttpClient httpClient;
    public long bytesLoaded;
    public PlayerEventListener playbackWatcher;
    public long lastBitrateAt;
    public long lastBytes;
    // {season, episode} of the next episode to offer, or null to keep the Next button hidden.
    public int[] nextEpisode;
    public boolean resumed;
    public long lastTapAt;
    public boolean volumeGesture;
    public boolean brightnessGesture;
    public boolean searchingMore;
    public long lastDoubleTapAt;
    public long startedAt;
    public long hiddenAt;
    public boolean seekGesture;
    public ExoPlayer player;
    public boolean controlsLocked;
    public long lastSavedAt;
    public PlayerView playerView;
    public boolean wasPlaying;
    public boolean stopped;
    // Position handed to the player by startPlayback; switchServer refreshes it from the player so
    // a new server continues where the old one stopped.
    public long resumePosition;
    public FrameLayout root;
    public int season = 1;
    public int episode = 1;
    public String liveUrl = "";
    public String liveName = "";
    // Order defines serverIndex; mergeServers reorders the list and then finds the current server
    // again by name.
    public final ArrayList<StreamInfo4> servers = new ArrayList<>();
    public String originalLanguage = "";
    public String title = "";
    // The player token of the current session (TokenPollTask, PlayerCallback); TaskRunner 22 polls with it.
    public String unusedText = "";
    // Keyed by server name rather than index, so marks survive the reordering done in
    // mergeServers.
    public final HashSet<String> failedServers = new HashSet<>();
    public final HashSet<String> unsupportedServers = new HashSet<>();
    // Preferred audio language key passed to track selection in startPlayback; "orig" or empty
    // means no preference.
    public String audioLanguage = "";
    public String fallbackLanguage = "";
    public String lastError = "";
    public boolean playWhenReady = true;
    public boolean firstStart = true;
    // -1 means subtitles off; otherwise an index into the current server's subtitles list.
    public int subtitleIndex = -1;
    // "serverName#index" of the most recent subtitle request, passed to the callback of that
    // request.
    public String subtitleKey = "";
    public String aspectMode = "fit";
    public float playbackSpeed = 1.0F;
    public String probedServer = "";
    public String raceLabel = "";
    public final long createdAt = System.currentTimeMillis();
    // Timestamps in milliseconds; recentStallCount only counts those under a minute old.
    public final ArrayDeque<Long> recentStalls = new ArrayDeque<>();
    public int probeIndex = -1;
    // The PlayerActivityTask objects below are each kept as a single instance so the exact runnable can
    // later be removed from root's queue.
    public final PlayerActivityTask probeTask = new PlayerActivityTask(this, 0);
    // Empty means no panel; "server", "audio" and "quality" pick those panels, and any other value
    // renders the settings panel.
    public String openPanel = "";
    public String serverLanguageFilter = "";
    public boolean controlsVisible = true;
    // Posted 3200 ms ahead by scheduleHide and removed whenever controls are shown again or a
    // panel opens.
    public final PlayerActivityTask hideControlsTask = new PlayerActivityTask(this, 1);
    public final PlayerActivityTask tickTask = new PlayerActivityTask(this, 2);
    // Posted by showLoadingScreen, removed once setupPlayer, searchOnDevice or showFatalError
    // takes over.
    public final PlayerActivityTask searchTimeout = new PlayerActivityTask(this, 3);
    // Posted by startPlayback with a delay that depends on the server; removed on a restart, on a
    // playback error and in onDestroy.
    public final PlayerActivityTask startTimeout = new PlayerActivityTask(this, 4);
    // Only posted for HLS servers when another usable server exists, 10 s after playback starts.
    public final PlayerActivityTask hlsStallCheck = new PlayerActivityTask(this, 5);
    public long lastInteraction = System.currentTimeMillis();
    // -1 means adaptive quality; a positive value is a height pinned from the quality panel.
    public int selectedHeight = -1;
    public String lastSubtitleUrl = "";
    // Movie runtime in minutes from TMDB, 0 when unknown; a found source far off it is dropped.
    public int runtimeMinutes;
    // True once the current player has shown its first frame.
    public boolean firstFrameShown;
    // The server that showed the first frame.
    public StreamInfo4 activeSource;
    public int lastVideoHeight;
    public long lastTokenRefresh;
    public boolean qualityHintShown;
    // Audio language key to select once the tracks are known; empty for none.
    public String pendingTrack = "";
    public long stallCheckAt;
    public boolean audioPinned;
    public boolean manualSelection;
    // Tick bookkeeping: a config sync after lastTickAt stops playback.
    public long lastTickAt = System.currentTimeMillis();
    public boolean finishReported;
    public boolean prefetchStarted;
    // The quiet server switch: struggle check, probe race and handover state.
    public long lastCheckAt;
    public long lastStruggleCheckAt;
    public long lastAutoSwitchAt;
    public long struggleSince;
    public boolean racing;
    public boolean switchPending;
    public int switchCount;
    public int hitchCount;
    public long lastSwitchAt;
    public long quietWaitMs;
    public long resumeTarget;
    public long switchLastProgress;
    public boolean nudgeSent;
    public int nudgesUsed;
    public PlaybackResumer resumer;

    static {
        // Keys are error codes; every value holds a heading and a message.
        errorMessages.put("key_required",
                new String[]{"Key required", "The app's player key is missing. Please update the app."});
        errorMessages.put("invalid_key",
                new String[]{"Player not available", "The app's player key is no longer valid. Please update the app."});
        errorMessages.put("key_disabled",
                new String[]{"You are not authorised", "Playback in the app has been turned off for now."});
        errorMessages.put("domain_not_allowed",
                new String[]{"You are not authorised", "This app is not allowed to use the player."});
        errorMessages.put("not_authorised",
                new String[]{"You are not authorised", "This player only works inside the Reelhouse app."});
        errorMessages.put("invalid_token", new String[]{"Session expired", "Go back and press play again."});
        errorMessages.put("rate_limited", new String[]{"Too many requests", "Please wait a moment and try again."});
        errorMessages.put("rate", new String[]{"Too many requests", "Please wait a few minutes and try again."});
        errorMessages.put("bot", new String[]{"You are not authorised", "This player only works inside the Reelhouse app."});
        errorMessages.put("unavailable", new String[]{"Video unavailable", "This title is not available right now."});
        errorMessages.put("app_paused", new String[]{"Playback paused", "Playback is paused for now. Please check back soon."});
        errorMessages.put("update_required",
                new String[]{"Update required",
                "This version of Reelhouse can no longer play videos. Please update the app from the home screen."});
        // The row order here is the chip order in the settings panel.
        aspectModes = new String[][]{{"fit", "Fit"}, {"fill", "Fill screen"}, {"stretch", "Stretch"}, {"zoom", "Zoom"},
                {"16:9", "16:9"}, {"4:3", "4:3"}, {"21:9", "21:9"}};
    }

    // Sets metaLoaded before parsing, so even a meta object with neither array makes the server
    // count as described and puts it into languageOptions.
    public static void applyMeta(StreamInfo4 server, JSONObject meta) {
        server.metaLoaded = true;
        JSONArray audio = meta.optJSONArray("audio");
        if (audio != null) {
            for (int i = 0; i < audio.length(); i++) {
                JSONObject track = audio.optJSONObject(i);
                if (track != null) {
                    // Audio rows are {name, lang}; missing fields come back from optString as
                    // empty strings.
                    server.audio.add(new String[]{track.optString("name"), track.optString("lang")});
                }
            }
        }
        JSONArray heights = meta.optJSONArray("heights");
        if (heights != null) {
            for (int i = 0; i < heights.length(); i++) {
                // Heights keep the given order; elsewhere heights.get(0) is taken as the server's
                // headline height, and a non-numeric entry becomes 0 through optInt.
                server.heights.add(Integer.valueOf(heights.optInt(i)));
            }
        }
    }

    // Appends {label, lang, url} rows; the URL is resolved only later, in selectSubtitle, and null
    // array entries are skipped.
    public static void addSubtitles(StreamInfo4 server, JSONArray subtitles) {
        for (int i = 0; i < subtitles.length(); i++) {
            JSONObject subtitle = subtitles.optJSONObject(i);
            if (subtitle != null) {
                ((List) server.subtitles)
                        .add(new String[]{subtitle.optString("label"), subtitle.optString("lang"), subtitle.optString("url")});
            }
        }
    }

    // 0 = SD, 1 = 480p and up, 2 = 720p and up
    public static int qualityTier(int height) {
        // For example 719 gives 1 and 720 gives 2; a height of 0 or a negative one gives 0.
        return height >= 720 ? 2 : height >= 480 ? 1 : 0;
    }

    // Maps a frame size to the nearest standard height label, allowing for cropped widescreen video.
    public static int standardHeight(int width, int height) {
        // With a width, the height is lifted to the 16:9 height of that width, so a cropped
        // 1920x800 frame gives max(800, 1080) = 1080; with no width, height*16/9*9/16 comes back
        // to the height itself.
        int max = Math.max(height, Math.round((width > 0 ? width : height * 16.0F / 9.0F) * 9.0F / 16.0F));
        int[] standards = {2160, 1440, 1080, 720, 576, 480, 360, 240, 144};
        for (int i = 0; i < 9; i++) {
            int standard = standards[i];
            // Each standard is matched down to 93% of itself, so 700 maps to 720 because 700 >=
            // 669.6, while anything below 133.92 falls through unchanged.
            if (max >= standard * 0.93F) {
                return standard;
            }
        }
        return height;
    }

    public static String formatTime(long millis) {
        // Negative input is clamped to zero; 3725000 ms gives "1:02:05" and 65000 ms gives "1:05".
        // Locale.ROOT keeps the digits ASCII whatever the device locale.
        long seconds = Math.max(0L, millis / 1000L);
        long hours = seconds / 3600L;
        long minutes = seconds % 3600L / 60L;
        long rest = seconds % 60L;
        return hours > 0L
                ? String.format(Locale.ROOT, "%d:%02d:%02d", Long.valueOf(hours), Long.valueOf(minutes), Long.valueOf(rest))
                : String.format(Locale.ROOT, "%d:%02d", Long.valueOf(minutes), Long.valueOf(rest));
    }

    // Video heights (highest first), each mapped to {track group, list of track indexes}.
    public static LinkedHashMap<Integer, Object[]> videoQualities(ExoPlayer exoPlayer) {
        LinkedHashMap<Integer, Object[]> qualities = new LinkedHashMap<>();
        if (exoPlayer == null) {
            return qualities;
        }
        ArrayList<Integer> heights = new ArrayList<>();
        HashMap<Integer, Object[]> byHeight = new HashMap<>();
        // Walks every track group of the player; a null player has already returned an empty map
        // above.
        for (Tracks.Group group : exoPlayer.getCurrentTracks().getGroups()) {
            // Groups whose type is not 2 are skipped.
            if (group.getType() != 2) {
                continue;
            }
            for (int i = 0; i < group.length; i++) {
                // Only supported tracks are collected.
                if (group.isTrackSupported(i)) {
                    Format format = group.getTrackFormat(i);
                    int formatHeight = format.height;
                    if (formatHeight > 0) {
                        int height = standardHeight(format.width, formatHeight);
                        Object[] entry = byHeight.get(height);
                        // The first group to produce a standard height owns that entry; its list
                        // collects every index in that group that rounds to the same height.
                        if (entry == null) {
                            entry = new Object[]{group, new ArrayList<Integer>()};
                            byHeight.put(height, entry);
                            heights.add(Integer.valueOf(height));
                        }
                        // Indexes from a second group with the same height are dropped, because
                        // selectQuality builds one override from entry[0]'s group with entry[1]'s
                        // indexes and cannot span groups.
                        if (entry[0] == group) {
                            ((List) entry[1]).add(Integer.valueOf(i));
                        }
                    }
                }
            }
        }
        // Sorted highest first, and LinkedHashMap keeps that order for the quality panel rows; for
        // example 1920x1080 and 1920x1036 in one group become a single 1080 entry holding two
        // indexes.
        Collections.sort(heights, Collections.reverseOrder());
        for (Integer height : heights) {
            qualities.put(height, byHeight.get(height));
        }
        return qualities;
    }

    // Returns 0 for a server with no heights.
    public static int maxPlayableHeight(StreamInfo4 server) {
        int best = 0;
        for (Integer height : (ArrayList<Integer>) server.heights) {
            int value = height;
            // Heights up to 1088 always count; taller ones only when SpeedProber.canDecodeHeight
            // accepts them, so [2160, 1080] on a device without 2160 support gives 1080.
            if (value > best && (value <= 1088 || SpeedProber.canDecodeHeight(value))) {
                best = value;
            }
        }
        return best;
    }

    public static String audioTrackLabel(ItemData track) {
        String languageName;
        // Both an empty code and "und" leave the language name blank.
        if (!track.language.isEmpty() && !track.language.equals("und")) {
            languageName = Views.languageName(track.language);
        } else {
            languageName = "";
        }
        // Generic labels such as "Audio", "track_2" or "Stream-1" are ignored in favour of the
        // language name.
        if (!track.label.isEmpty() && !track.label.matches("(?i)^(stream|audio|track)[ _-]?\\d*$")) {
            if (!languageName.isEmpty()) {
                String label = track.label;
                Locale locale = Locale.ROOT;
                // A meaningful label that does not already mention the language name is shown as
                // the language name followed by the label in parentheses; otherwise the label is
                // used alone.
                if (!label.toLowerCase(locale).contains(languageName.toLowerCase(locale))) {
                    return Concat.finish(Concat.start(languageName, " ("), track.label, ")");
                }
            }
            return track.label;
        }
        // With neither label nor language the row falls back to a one-based number, so index 0
        // becomes "Track 1".
        return languageName.isEmpty() ? "Track " + (track.index + 1) : languageName;
    }

    public static int savedQuality() {
        try {
            // A missing or non-numeric preference fails to parse and yields -1, which callers
            // treat the same as "no pinned quality".
            return Integer.parseInt(LibraryStore.prefs.getString("p_q", ""));
        } catch (Exception e) {
            return -1;
        }
    }

    public static androidx.media3.common.MediaItem buildMediaItem(StreamInfo4 server) {
        // Any type other than "dash" or "hls" is treated as a progressive MP4 file.
        String mimeType = "dash".equals(server.type) ? "application/dash+xml"
                : "hls".equals(server.type) ? "application/x-mpegURL" : "video/mp4";
        // When Urls.resolve returns null no Uri is built and the item carries no local
        // configuration.
        String url = StreamApi.resolveUrl(server.url);
        Uri uri = url == null ? null : Uri.parse(url);
        return new androidx.media3.common.MediaItem.Builder().setMediaId("").setUri(uri).setMimeType(mimeType).build();
    }

    public final String languageKey(String label, String code) {
        // When Languages.key finds no key, the track is filed under the title's original language,
        // so unlabeled audio groups with "orig" or the original language code.
        String key = LanguageCodes.detectLanguageCode(code, label);
        return key.isEmpty() ? originalLanguageKey() : key;
    }

    public final void startPlayback() {
        // Does nothing until a player exists and at least one server is known, so it is safe to
        // call before setupPlayer.
        if (player != null && !servers.isEmpty()) {
            // Timers from the previous attempt are dropped first, so a stale timeout cannot fire
            // against the server about to load.
            root.removeCallbacks(startTimeout);
            root.removeCallbacks(hlsStallCheck);
            // Every new attempt allows automatic switching again and hides any error overlay left
            // from the last one.
            autoSwitchBlocked = false;
            View errorView = errorOverlay;
            if (errorView != null) {
                errorView.setVisibility(8);
            }
            releaseProbe();
            if (playRequestedAt == 0L) {
                playRequestedAt = System.currentTimeMillis();
            }
            WatchProgressTracker listener = playerListener;
            // The existing listener is detached and given the new serverIndex before the new media
            // is set.
            if (listener != null) {
                listener.reportBandwidth();
                playerListener.index = serverIndex;
            }
            // A pinned quality only applies to streamed, non-live playback; downloads have a
            // single quality and live streams ignore it.
            int quality = savedQuality();
            if (quality > 0 && download == null && !isLive) {
                preferredQuality = quality;
            }
            StreamInfo4 server = servers.get(serverIndex);
            PlayerActivity.activeFoundSource = server.found ? server.source : null;
            boolean hasOthers = false;
            for (int i = 0; i < servers.size(); i++) {
                // hasOthers becomes true when any server other than the current one has not
                // already failed; supported status is not checked here.
                if (i != serverIndex && !failedServers.contains(servers.get(i).name)) {
                    hasOthers = true;
                }
            }
            if (!isLive) {
                // Found sources get 40 s, servers with alternatives 14 s so a switch comes sooner,
                // and a lone server 25 s; live streams get no start timeout.
                root.postDelayed(startTimeout, server.found ? 40000L : hasOthers ? 14000L : 25000L);
            }
            // The HLS stall check is only armed when switching could actually help.
            if ("hls".equals(server.type) && hasOthers) {
                root.postDelayed(hlsStallCheck, 10000L);
            }
            androidx.media3.common.MediaItem mediaItem = buildMediaItem(server);
            String language;
            if (!audioLanguage.isEmpty()) {
                language = audioLanguage;
            } else {
                language = "";
            }
            ExoPlayer exo = player;
            TrackSelectionParameters.Builder selection = exo.getTrackSelectionParameters().buildUpon();
            selection.clearOverridesOfType(1);
            selection.clearOverridesOfType(2);
            // Empty or "orig" passes an empty preference array, leaving the default audio choice
            // in place.
            selection.setPreferredAudioLanguages(!language.isEmpty() && !language.equals("orig") ? new String[]{language} : new String[0]);
            // Runs on the same selection builder, so the data-saver cap and the audio preference
            // go to the player together in the setTrackSelectionParameters call below.
            applyDataSaver(selection);
            exo.setTrackSelectionParameters(selection.build());
            long position = resumePosition;
            // Resuming applies only to non-live content with a positive saved position; otherwise
            // the media is set without one.
            if (position > 0L && !isLive) {
                player.setMediaItem(mediaItem, position);
            } else {
                player.setMediaItem(mediaItem, true);
            }
            ExoPlayer target = player;
            float speed = playbackSpeed;
            PlaybackParameters parameters = target.getPlaybackParameters();
            // New parameters are built from the saved playbackSpeed and the current pitch, so
            // speed carries over across server switches.
            target.setPlaybackParameters(new PlaybackParameters(speed, parameters.pitch));
            player.prepare();
            // The first start always plays; after that firstStart is false and a pause made before
            // a switch is respected.
            player.setPlayWhenReady(playWhenReady || firstStart);
            firstStart = false;
            // Cues and the key of the previous attempt are dropped; subtitleIndex itself is left
            // unchanged here.
            loadedSubtitles = null;
            subtitleKey = "";
            PlayerView view = this.playerView;
            if (view != null && view.getSubtitleView() != null) {
                this.playerView.getSubtitleView().setCues(Collections.emptyList());
            }
            updateControls();
        }
    }

    public final void showFatalError(String heading, String message, boolean canRetry) {
        // Ignored once the activity is finishing, so a late async error cannot rebuild the screen.
        if (isFinishing()) {
            return;
        }
        // Search, timers, the probe and the main player are stopped first; with player null, later
        // calls such as startPlayback and seekBy return without doing anything.
        stopSearch();
        root.removeCallbacks(searchTimeout);
        releaseProbe();
        ExoPlayer exo = player;
        if (exo != null) {
            exo.release();
            player = null;
        }
        // The whole screen is replaced, including the player view and loading screen, so the error
        // page stands alone.
        root.removeAllViews();
        FrameLayout screen = new FrameLayout(this);
        screen.setBackgroundColor(-16184560);
        LinearLayout column = Views.vertical(this);
        column.setGravity(1);
        column.setPadding(Views.dp(this, 28.0F), 0, Views.dp(this, 28.0F), 0);
        ImageView logo = new ImageView(this);
        logo.setImageResource(2131165320);
        logo.setAdjustViewBounds(true);
        column.addView(logo, new LinearLayout.LayoutParams(Views.dp(this, 140.0F), -2));
        TextView headingView = Views.heading(this, heading, 34.0F);
        headingView.setGravity(17);
        column.addView(headingView, Views.margins(-2, -2, 0, Views.dp(this, 18.0F), 0, 0));
        TextView messageView = Views.paragraph(this, 14.0F, -7366999, App.regularFont);
        messageView.setText(message);
        messageView.setGravity(17);
        messageView.setLineSpacing(Views.dp(this, 3.0F), 1.0F);
        column.addView(messageView, Views.margins(Views.dp(this, 420.0F), -2, 0, Views.dp(this, 8.0F), 0, 0));
        ViewGroup buttons = Views.horizontal(this);
        // The retry button appears only when canRetry is true; Back is always offered.
        if (canRetry) {
            View retry = Views.button(this, "Try again", 2131165288, true);
            retry.setOnClickListener(new PlayerClickListener(this, 3));
            buttons.addView(retry, Views.margins(-2, Views.dp(this, 46.0F), 0, 0, Views.dp(this, 10.0F), 0));
        }
        View back = Views.button(this, "Back", 2131165265, false);
        back.setOnClickListener(new PlayerClickListener(this, 4));
        int buttonHeight = Views.dp(this, 46.0F);
        buttons.addView(back, new LinearLayout.LayoutParams(-2, buttonHeight));
        column.addView(buttons, Views.margins(-2, -2, 0, Views.dp(this, 22.0F), 0, 0));
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        ViewGroup center = new FrameLayout(this);
        center.addView(column, new FrameLayout.LayoutParams(-2, -2, 17));
        scroll.addView(center, new FrameLayout.LayoutParams(-1, -1));
        screen.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
        root.addView(screen, new FrameLayout.LayoutParams(-1, -1));
    }

    public final void setupPlayer() {
        // Skipped when the activity is already finishing.
        if (isFinishing()) {
            return;
        }
        SegmentedDownload race = speedRace;
        // While a race exists without a winner, the first call starts a SessionStarter and returns;
        // later calls return at once through raceStarting, and the player is only built on a call
        // made after the race has a winner.
        if (race != null && race.activeIndex < 0) {
            if (raceStarting) {
                return;
            }
            raceStarting = true;
            TextView status = statusView;
            if (status != null) {
                status.setText("Starting\u2026");
            }
            SegmentedDownload pending = speedRace;
            App.workerExecutor.execute(new SessionStarter(this, pending, 0));
            return;
        }
        // Search has produced servers, so its timeout no longer applies.
        root.removeCallbacks(searchTimeout);
        startedAt = System.currentTimeMillis();
        String language = preferredAudioLanguage();
        // A saved server is used only if it is supported and, when a language is preferred,
        // carries that language.
        StreamInfo4 saved = savedServer(language);
        serverChosenManually = saved != null;
        if (saved != null) {
            serverIndex = servers.indexOf(saved);
            this.audioLanguage = language;
        } else {
            SegmentedDownload finished = speedRace;
            int index;
            if (finished != null && finished.activeIndex >= 0) {
                SegmentedDownload winnerRace = speedRace;
                // The race winner is looked up by name, because the candidates list and servers
                // use different indexes.
                index = indexOfServer(((TaggedValue) winnerRace.urls.get(winnerRace.activeIndex)).label);
                SegmentedDownload result = speedRace;
                int quality = savedQuality();
                SegmentState winnerResult;
                long estimate;
                // Estimate example: measured 5,000,000 bps, lowest variant 800,000 and highest
                // 3,000,000; since 3,500,000 >= 800,000 the cap 3,000,000*10/7-1 = 4,285,713
                // applies, and 70% of it is 2,999,999, just under the top variant.
                if (result.activeIndex >= 0 && (winnerResult = result.segments[result.activeIndex]).complete
                        && winnerResult.startedAt > 0L) {
                    estimate = winnerResult.startedAt;
                    // Keep the start estimate below the top variant unless a quality is pinned.
                    if (quality <= 0 && winnerResult.lastUpdate > 0L && estimate * 7L / 10L >= winnerResult.lastUpdate
                            && winnerResult.totalBytes > 0L) {
                        estimate = Math.min(estimate, winnerResult.totalBytes * 10L / 7L - 1L);
                    }
                } else {
                    // With no measured result, zero leaves the bandwidth meter's own defaults in
                    // place.
                    estimate = 0L;
                }
                startBitrateEstimate = estimate;
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i < speedRace.urls.size(); i++) {
                    builder.append(' ');
                    builder.append(((TaggedValue) speedRace.urls.get(i)).label);
                    builder.append('=');
                    // Each candidate appears as " name=1234k", or "name=-" when its measurement
                    // failed.
                    builder.append(speedRace.segments[i].failed
                            ? Concat.finishLong(new StringBuilder(), speedRace.segments[i].startedAt / 1000L, "k") : "-");
                }
                String label = raceLabel;
                SegmentedDownload done = speedRace;
                Log.i("CMSpeed",
                        "race (" + label + ") won by " + ((TaggedValue) done.urls.get(done.activeIndex)).label + " after "
                        + (SystemClock.elapsedRealtime() - speedRace.startedAt) + " ms:" + builder + ", start estimate "
                        + startBitrateEstimate / 1000L + " kbps");
            } else if (!probedServer.isEmpty()) {
                // Without a race, a server picked by the probe is used if it is still in the list.
                index = indexOfServer(probedServer);
            } else {
                index = -1;
            }
            if (index >= 0) {
                serverIndex = index;
                this.audioLanguage = language;
            } else {
                // Falls back to the first row in languageOptions order for the preferred language
                // whose server is supported.
                if (!language.isEmpty()) {
                    for (String[] option : languageOptions()) {
                        if (option[0].equals(language) && !isUnsupported(servers.get(Integer.parseInt(option[3])))) {
                            serverIndex = Integer.parseInt(option[3]);
                            this.audioLanguage = option[0];
                            break;
                        }
                    }
                }
                int current = serverIndex;
                // If the chosen index still points at an unsupported server, the first supported
                // one replaces it; when none is supported the index stays as it is.
                if (current >= 0 && current < servers.size() && isUnsupported(servers.get(serverIndex))) {
                    for (int i = 0; i < servers.size(); i++) {
                        if (!isUnsupported(servers.get(i))) {
                            serverIndex = i;
                            break;
                        }
                    }
                }
            }
        }
        // A saved position only overrides resumePosition when it is positive.
        long position = savedPosition();
        if (position > 0L) {
            resumePosition = position;
        }
        (playerView = new PlayerView(this)).setUseController(false);
        playerView.setShutterBackgroundColor(-16777216);
        playerView.setKeepContentOnPlayerReset(true);
        if (playerView.getSubtitleView() != null) {
            SubtitleView subtitleView = playerView.getSubtitleView();
            Typeface font = App.semiBoldFont;
            subtitleView.setStyle(new CaptionStyleCompat(-1, 0, 0, 1, -16777216, font));
            // Subtitle text size is a fraction of the view height and sits 9% above the bottom
            // edge.
            playerView.getSubtitleView().setFractionalTextSize(0.055965F);
            playerView.getSubtitleView().setBottomPaddingFraction(0.09F);
        }
        // Inserted at index 0 so the video stays beneath the loading screen and every overlay
        // added later.
        root.addView(playerView, 0, new FrameLayout.LayoutParams(-1, -1));
        // A transparent layer over the video sends all taps and swipes to PlayerGestureListener; it sits
        // below the controls, so buttons still get their own clicks.
        View touchLayer = gestureOverlay = new View(this);
        PlayerGestureListener gestures = new PlayerGestureListener(this);
        GestureDetector detector = new GestureDetector(this, gestures);
        touchLayer.setOnTouchListener(new GestureTouchListener(detector));
        root.addView(touchLayer, new FrameLayout.LayoutParams(-1, -1));
        controlsOverlay = new FrameLayout(this);
        View topShade = new View(this);
        GradientDrawable.Orientation topToBottom = GradientDrawable.Orientation.TOP_BOTTOM;
        int[] topColors = {-1291845632, 0};
        topShade.setBackground(new GradientDrawable(topToBottom, topColors));
        ViewGroup overlay = controlsOverlay;
        int topShadeHeight = Views.dp(this, 110.0F);
        // These two shades are the first two children of controlsOverlay, which updateControls
        // fades by index.
        overlay.addView(topShade, new FrameLayout.LayoutParams(-1, topShadeHeight, 48));
        View bottomShade = new View(this);
        GradientDrawable.Orientation bottomToTop = GradientDrawable.Orientation.BOTTOM_TOP;
        int[] bottomColors = {-654311424, 0};
        bottomShade.setBackground(new GradientDrawable(bottomToTop, bottomColors));
        int bottomShadeHeight = Views.dp(this, 150.0F);
        overlay.addView(bottomShade, new FrameLayout.LayoutParams(-1, bottomShadeHeight, 80));
        (topBar = Views.horizontal(this)).setPadding(Views.dp(this, 16.0F), Views.dp(this, 10.0F), Views.dp(this, 16.0F), 0);
        View back = Views.iconButton(this, 2131165265, -1249548, 0, 44, 26);
        back.setOnClickListener(new PlayerClickListener(this, 11));
        topBar.addView(back);
        (titleView = Views.label(this, 16.0F, -1249548, App.semiBoldFont)).setText(title);
        topBar.addView(titleView, new LinearLayout.LayoutParams(0, -2, 1.0F));
        (nextButton = pillButton(2131165282, "Next episode")).setVisibility(8);
        nextButton.setOnClickListener(new PlayerClickListener(this, 12));
        topBar.addView(nextButton, Views.margins(-2, Views.dp(this, 38.0F), Views.dp(this, 8.0F), 0, 0, 0));
        controlsOverlay.addView(topBar, new FrameLayout.LayoutParams(-1, -2, 48));
        centerControls = new FrameLayout(this);
        LinearLayout transport = Views.horizontal(this);
        transport.setGravity(17);
        View rewind = roundButton(2131165289, 30, "10");
        rewind.setOnClickListener(new PlayerClickListener(this, 13));
        FrameLayout playPause = roundButton(2131165286, 40, null);
        playPauseIcon = (ImageView) playPause.getChildAt(0);
        playPause.setBackground(Views.ripple(Views.rounded(Views.dp(this, 99.0F), 1711276032), 872415231));
        playPause.setOnClickListener(new PlayerClickListener(this, 14));
        View forward = roundButton(2131165275, 30, "10");
        forward.setOnClickListener(new PlayerClickListener(this, 15));
        // Rewind and forward are left out for live streams, leaving only play or pause.
        if (!isLive) {
            transport.addView(rewind, Views.margins(Views.dp(this, 56.0F), Views.dp(this, 56.0F), 0, 0, Views.dp(this, 44.0F), 0));
        }
        int playWidth = Views.dp(this, 76.0F);
        int playHeight = Views.dp(this, 76.0F);
        transport.addView(playPause, new LinearLayout.LayoutParams(playWidth, playHeight));
        if (!isLive) {
            transport.addView(forward, Views.margins(Views.dp(this, 56.0F), Views.dp(this, 56.0F), Views.dp(this, 44.0F), 0, 0, 0));
        }
        // The transport row is child 0 of centerControls; updateControls fades and hides it by
        // that index.
        centerControls.addView(transport, new FrameLayout.LayoutParams(-2, -2, 17));
        View spinner = new SpinnerView(this);
        // Tagged so updateControls can find it with findViewWithTag and show it only while
        // buffering.
        spinner.setTag("busy");
        spinner.setVisibility(8);
        ViewGroup center = centerControls;
        int spinnerWidth = Views.dp(this, 88.0F);
        int spinnerHeight = Views.dp(this, 88.0F);
        center.addView(spinner, new FrameLayout.LayoutParams(spinnerWidth, spinnerHeight, 17));
        controlsOverlay.addView(centerControls, new FrameLayout.LayoutParams(-1, -1));
        (bottomBar = Views.vertical(this)).setPadding(Views.dp(this, 16.0F), 0, Views.dp(this, 16.0F), Views.dp(this, 10.0F));
        ViewGroup timeRow = Views.horizontal(this);
        (positionView = Views.label(this, 13.0F, -1249548, App.semiBoldFont)).setText("0:00");
        (liveBadge = Views.label(this, 11.0F, -1, App.boldFont)).setText("\u25cf LIVE");
        liveBadge.setBackground(Views.rounded(Views.dp(this, 5.0F), -337299397));
        liveBadge.setPadding(Views.dp(this, 7.0F), Views.dp(this, 3.0F), Views.dp(this, 7.0F), Views.dp(this, 3.0F));
        (seekBar = new SeekBar(this)).setMax(1000);
        GradientDrawable track = Views.rounded(Views.dp(this, 2.0F), 1090519039);
        GradientDrawable buffered = Views.rounded(Views.dp(this, 2.0F), 1946157055);
        GradientDrawable played = Views.rounded(Views.dp(this, 2.0F), -608196);
        // Clipped layers for buffered and played parts let the SeekBar reveal each one by its
        // level, over a plain track.
        Drawable[] layers = {track, new ClipDrawable(buffered, 8388611, 1),
                new ClipDrawable(played, 8388611, 1)};
        LayerDrawable progressDrawable = new LayerDrawable(layers);
        // These ids tie each layer to the SeekBar's background, secondary progress and progress.
        progressDrawable.setId(0, android.R.id.background);
        progressDrawable.setId(1, android.R.id.secondaryProgress);
        progressDrawable.setId(2, android.R.id.progress);
        for (int i = 0; i < 3; i++) {
            progressDrawable.setLayerHeight(i, Views.dp(this, 4.0F));
            progressDrawable.setLayerGravity(i, 16);
        }
        seekBar.setProgressDrawable(progressDrawable);
        GradientDrawable thumb = new GradientDrawable();
        thumb.setShape(1);
        thumb.setColor(-608196);
        thumb.setSize(Views.dp(this, 14.0F), Views.dp(this, 14.0F));
        seekBar.setThumb(thumb);
        seekBar.setSplitTrack(false);
        seekBar.setPadding(Views.dp(this, 12.0F), Views.dp(this, 10.0F), Views.dp(this, 12.0F), Views.dp(this, 10.0F));
        seekBar.setOnSeekBarChangeListener(new PlayerSeekBarListener(this));
        (durationView = Views.label(this, 13.0F, -1276317964, App.mediumFont)).setText("0:00");
        // Live streams get the badge and a spacer in place of position, seek bar and duration.
        if (this.isLive) {
            timeRow.addView(liveBadge);
            timeRow.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1.0F));
        } else {
            timeRow.addView(positionView);
            timeRow.addView(seekBar, new LinearLayout.LayoutParams(0, -2, 1.0F));
            timeRow.addView(durationView);
        }
        bottomBar.addView(timeRow, new LinearLayout.LayoutParams(-1, -2));
        HorizontalScrollView actionsScroll = new HorizontalScrollView(this);
        actionsScroll.setHorizontalScrollBarEnabled(false);
        actionsScroll.setFillViewport(true);
        LinearLayout actions = Views.horizontal(this);
        actions.setGravity(8388629);
        (audioButton = pillButton(2131165279, "Audio & Subtitles")).setOnClickListener(new PlayerClickListener(this, 16));
        (qualityButton = pillButton(0, "Auto")).setOnClickListener(new PlayerClickListener(this, 17));
        (serverButton = pillButton(2131165291, "Server")).setOnClickListener(new PlayerClickListener(this, 18));
        View settings = Views.iconButton(this, 2131165294, -1249548, 0, 42, 22);
        settings.setOnClickListener(new PlayerClickListener(this, 19));
        actions.addView(audioButton, Views.margins(-2, Views.dp(this, 38.0F), 0, 0, Views.dp(this, 8.0F), 0));
        actions.addView(qualityButton, Views.margins(-2, Views.dp(this, 38.0F), 0, 0, Views.dp(this, 8.0F), 0));
        // Server switching is not offered for live streams.
        if (!this.isLive) {
            actions.addView(serverButton, Views.margins(-2, Views.dp(this, 38.0F), 0, 0, Views.dp(this, 4.0F), 0));
        }
        actions.addView(settings);
        // The picture-in-picture button needs API 26 and the system feature; without them
        // enterPictureInPicture could not run anyway.
        if (Build.VERSION.SDK_INT >= 26 && getPackageManager().hasSystemFeature("android.software.picture_in_picture")) {
            View pip = Views.iconButton(this, 2131165285, -1249548, 0, 42, 22);
            pip.setOnClickListener(new PlayerClickListener(this, 9));
            actions.addView(pip);
        }
        actionsScroll.addView(actions, new FrameLayout.LayoutParams(-1, -2));
        bottomBar.addView(actionsScroll, Views.margins(-1, -2, 0, Views.dp(this, 2.0F), 0, 0));
        controlsOverlay.addView(bottomBar, new FrameLayout.LayoutParams(-1, -2, 80));
        root.addView(controlsOverlay, new FrameLayout.LayoutParams(-1, -1));
        (errorOverlay = new FrameLayout(this)).setVisibility(8);
        errorOverlay.setBackgroundColor(-1291845632);
        // Being clickable, the error overlay swallows touches so they never reach the gesture
        // layer below.
        errorOverlay.setClickable(true);
        root.addView(errorOverlay, new FrameLayout.LayoutParams(-1, -1));
        (toastView = Views.label(this, 14.0F, -1249548, App.semiBoldFont)).setBackground(Views.rounded(Views.dp(this, 99.0F), -872415232));
        toastView.setPadding(Views.dp(this, 16.0F), Views.dp(this, 8.0F), Views.dp(this, 16.0F), Views.dp(this, 8.0F));
        // Starts fully transparent; showToast fades it in and out.
        toastView.setAlpha(0.0F);
        FrameLayout.LayoutParams toastParams = new FrameLayout.LayoutParams(-2, -2, 49);
        toastParams.topMargin = Views.dp(this, 70.0F);
        root.addView(toastView, toastParams);
        (settingsScrim = new FrameLayout(this)).setVisibility(8);
        settingsScrim.setOnClickListener(new PlayerClickListener(this, 10));
        (panelBox = Views.vertical(this)).setBackground(Views.outlined(Views.dp(this, 18.0F), -233761764, Views.dp(this, 1.0F), -14275782));
        // The panel is clickable so taps inside it are not passed up to the scrim's click handler.
        panelBox.setClickable(true);
        panelBox.setPadding(0, Views.dp(this, 6.0F), 0, Views.dp(this, 6.0F));
        int panelWidth = Views.dp(this, 420.0F);
        ViewGroup.MarginLayoutParams panelParams = new FrameLayout.LayoutParams(panelWidth, -1, 8388613);
        panelParams.setMargins(0, Views.dp(this, 12.0F), Views.dp(this, 12.0F), Views.dp(this, 12.0F));
        settingsScrim.addView(panelBox, panelParams);
        root.addView(settingsScrim, new FrameLayout.LayoutParams(-1, -1));
        root.setOnApplyWindowInsetsListener(new ActivityInsetsListener(this, 1));
        root.requestApplyInsets();
        // createPlayer also writes latestBandwidthMeter, which is why bandwidthMeter is copied
        // only after this line.
        ExoPlayer exo = player = createPlayer(startBitrateEstimate);
        bandwidthMeter = latestBandwidthMeter;
        WatchProgressTracker listener = playerListener = new WatchProgressTracker(this);
        // Both listeners are attached before playerView.setPlayer and startPlayback, so the first
        // events of the media are observed.
        exo.addAnalyticsListener(listener);
        PlayerEventListener watcher = playbackWatcher = new PlayerEventListener(this);
        ExoPlayer target = player;
        target.addListener(watcher);
        playerView.setPlayer(player);
        applyAspect();
        // Runs here because startPlayback needs the player just created.
        startPlayback();
        // The loading screen is removed and its field cleared only after the player and controls
        // are in place.
        root.removeView(loadingScreen);
        loadingScreen = null;
        setControlsVisible(true);
        // The periodic tick begins once controls exist to update.
        root.post(this.tickTask);
        MediaItem entry = this.item;
        // For shows, downloads look for the next episode locally; streamed shows ask through
        // App.runOnWorker.
        if (entry != null && entry.isTv()) {
            if (download != null) {
                int mediaId = this.item.id;
                int currentSeason = this.season;
                int currentEpisode = this.episode;
                ArrayList all = DownloadIndex.items;
                DownloadItem next;
                // DownloadIndex.items is reloaded and scanned under the class lock so no other
                // thread changes it mid-scan.
                synchronized (DownloadIndex.class) {
                    DownloadIndex.loadIndex(this);
                    next = null;
                    // Earliest finished download after the current episode.
                    for (DownloadItem candidate : (ArrayList<DownloadItem>) DownloadIndex.items) {
                        // Only finished downloads of this title with status 4 are considered.
                        if (candidate.isSeries() && candidate.tmdbId == mediaId && candidate.state == 4) {
                            int candidateSeason = candidate.season;
                            // Candidates at or before the current episode are skipped, and of the
                            // rest the smallest (season, episode) wins: at S1E3 with S1E2, S1E5
                            // and S2E1 saved, the result is S1E5.
                            if (candidateSeason <= currentSeason && (candidateSeason != currentSeason || candidate.episode <= currentEpisode)) {
                                continue;
                            }
                            if (next != null) {
                                int nextSeason = next.season;
                                if (candidateSeason >= nextSeason && (candidateSeason != nextSeason || candidate.episode >= next.episode)) {
                                    continue;
                                }
                            }
                            next = candidate;
                        }
                    }
                }
                this.nextEpisode = next == null ? null : new int[]{next.season, next.episode};
                updateControls();
            } else {
                App.runOnWorker(this, new PlayerCallback(this, 1), new PlayerCallback(this, 2));
            }
        }
    }

    public final boolean isUnsupported(StreamInfo4 server) {
        // Names in unsupportedServers are always unsupported, whatever their heights say.
        if (unsupportedServers.contains(server.name)) {
            return true;
        }
        // Sources found on the device are never judged by height; only servers with metadata,
        // during streamed non-live playback, are.
        if (!server.found) {
            ArrayList heights = server.heights;
            if (!heights.isEmpty() && download == null && !this.isLive) {
                int lowest = Integer.MAX_VALUE;
                for (Integer height : (ArrayList<Integer>) heights) {
                    int value = height;
                    if (value > 0) {
                        lowest = Math.min(lowest, value);
                    }
                }
                // Unsupported only when even the lowest positive height is above 1088 and the
                // device rejects it: [2160, 1080] passes, [2160, 1440] fails on a device without
                // 1440 support, and all-zero heights pass.
                return !(lowest == Integer.MAX_VALUE || lowest <= 1088 || SpeedProber.canDecodeHeight(lowest));
            }
        }
        return false;
    }

    public final void showUnsupported(String name) {
        showToast(name + " doesn't play on this phone.");
    }

    // Prefers the format the player reports, normalised by standardHeight; without one, it falls
    // back to the server's first declared height, and finally to 0.
    public final int currentHeight() {
        ExoPlayer exo = player;
        StreamInfo4 server = null;
        Format format;
        if (exo == null) {
            format = null;
        } else {
            format = exo.getVideoFormat();
        }
        if (format != null) {
            int formatHeight = format.height;
            if (formatHeight > 0) {
                return standardHeight(format.width, formatHeight);
            }
        }
        // servers is checked for emptiness before it is indexed, so a call during loading returns
        // 0 rather than throwing.
        if (!servers.isEmpty()) {
            server = servers.get(serverIndex);
        }
        int height = 0;
        if (server != null) {
            ArrayList heights = server.heights;
            if (!heights.isEmpty()) {
                height = (Integer) heights.get(0);
            }
        }
        return height;
    }

    public final void togglePanel(String panel) {
        // Asking for the open panel again closes it, so each button toggles its panel.
        if (openPanel.equals(panel)) {
            panel = "";
        }
        openPanel = panel;
        // The language filter is cleared every time the server panel opens, so it always starts on
        // "All".
        if (panel.equals("server")) {
            serverLanguageFilter = "";
        }
        renderPanel();
        updateControls();
        // The hide timer only runs while no panel is open; opening one keeps the controls up.
        if (openPanel.isEmpty()) {
            scheduleHide();
        } else {
            root.removeCallbacks(hideControlsTask);
        }
    }

    // Builds one tappable row and returns it so a caller can append extras such as the HD badge
    // after the text column.
    public final LinearLayout addOption(LinearLayout parent, String heading, String detail, boolean selected, boolean dimmed, Runnable action) {
        LinearLayout row = Views.horizontal(this);
        row.setPadding(Views.dp(this, 10.0F), Views.dp(this, 10.0F), Views.dp(this, 10.0F), Views.dp(this, 10.0F));
        row.setBackground(Views.ripple(selected ? Views.rounded(Views.dp(this, 12.0F), 536262716) : null, 452984831));
        int accent = -608196;
        // A selected row shows a tinted check icon; an unselected one shows an empty outlined
        // circle instead.
        ImageView check = Views.icon(this, selected ? 2131165268 : 2131165293, selected ? -608196 : -2130706433, 18);
        if (!selected) {
            check.setImageResource(0);
        }
        check.setBackground(!selected ? Views.outlined(Views.dp(this, 99.0F), 0, Views.dp(this, 2.0F), 1308622847) : null);
        row.addView(check, new LinearLayout.LayoutParams(Views.dp(this, 20.0F), Views.dp(this, 20.0F)));
        LinearLayout texts = Views.vertical(this);
        // Selected rows take the accent colour; dimmed applies only to unselected rows.
        TextView headingView = Views.label(this, 14.5F, !selected ? dimmed ? -7366999 : -1249548 : accent, App.semiBoldFont);
        headingView.setText(heading);
        texts.addView(headingView);
        if (detail != null && !detail.isEmpty()) {
            TextView detailView = Views.label(this, 12.0F, -7366999, App.regularFont);
            detailView.setText(detail);
            texts.addView(detailView, Views.margins(-1, -2, 0, Views.dp(this, 2.0F), 0, 0));
        }
        row.addView(texts, Views.margins(0, -2, Views.dp(this, 12.0F), 0, 0, 0));
        ((LinearLayout.LayoutParams) texts.getLayoutParams()).weight = 1.0F;
        row.setOnClickListener(new RunnableClick(action, 1));
        parent.addView(row);
        return row;
    }

    public final String originalLanguageKey() {
        // Takes the first two characters, lowercased, so "EN-us" gives "en"; an empty original
        // language gives "orig".
        return originalLanguage.isEmpty() ? "orig"
                : originalLanguage.toLowerCase(Locale.ROOT).substring(0, Math.min(2, originalLanguage.length()));
    }

    public final String originalLanguageName() {
        return originalLanguage.isEmpty() ? "Original" : Views.languageName(originalLanguage);
    }

    // Quietly ignored before setupPlayer has created toastView.
    public final void showToast(String message) {
        TextView view = toastView;
        if (view == null) {
            return;
        }
        view.setText(message);
        // Any running fade is cancelled, so a second toast restarts the timing: fully visible,
        // then a 300 ms fade after 1100 ms.
        toastView.animate().cancel();
        toastView.setAlpha(1.0F);
        toastView.animate().alpha(0.0F).setStartDelay(1100L).setDuration(300L).start();
    }

    public final void selectSubtitle(int index) {
        // Cues on screen are cleared at once, before the new file arrives.
        subtitleIndex = index;
        loadedSubtitles = null;
        if (playerView.getSubtitleView() != null) {
            playerView.getSubtitleView().setCues(Collections.emptyList());
        }
        // A negative index turns subtitles off and only refreshes the panel.
        if (index < 0) {
            renderPanel();
            return;
        }
        StreamInfo4 server = servers.get(serverIndex);
        // Index beyond the current server's list returns here without starting a load.
        if (index >= ((List) server.subtitles).size()) {
            return;
        }
        String url = StreamApi.resolveUrl(((String[]) ((List) server.subtitles).get(index))[2]);
        // The key and index both go to the callback, while subtitleKey keeps only the latest
        // request.
        String key = subtitleKey = server.name + "#" + index;
        showToast("Loading subtitles\u2026");
        App.runOnWorker(this, new ContentLoader(4, url), new C.B_2(this, key, index));
        renderPanel();
    }

    public final TextView pillButton(int icon, String text) {
        TextView view = Views.label(this, 13.0F, -1249548, App.semiBoldFont);
        view.setText(text);
        view.setGravity(17);
        view.setPadding(Views.dp(this, 12.0F), 0, Views.dp(this, 14.0F), 0);
        // Labels longer than 200 dp are limited by the max width.
        view.setMaxWidth(Views.dp(this, 200.0F));
        view.setBackground(Views.ripple(Views.outlined(Views.dp(this, 99.0F), -1946157056, Views.dp(this, 1.0F), 654311423), 872415231));
        if (icon != 0) {
            // mutate() gives this button its own copy of the drawable, so the tint does not spread
            // to other users of the same resource.
            Drawable drawable = getDrawable(icon).mutate();
            drawable.setTint(-1249548);
            drawable.setBounds(0, 0, Views.dp(this, 18.0F), Views.dp(this, 18.0F));
            view.setCompoundDrawables(drawable, null, null, null);
            view.setCompoundDrawablePadding(Views.dp(this, 6.0F));
        }
        return view;
    }

    public final StreamInfo4 savedServer(String language) {
        // The saved preference is a server name, so it still matches after the list has been
        // reordered.
        String name = LibraryStore.prefs.getString("p_server", "");
        int index;
        if (name.isEmpty()) {
            index = -1;
        } else {
            index = indexOfServer(name);
        }
        if (index >= 0) {
            if (!isUnsupported(servers.get(index))) {
                if (language.isEmpty()) {
                    return servers.get(index);
                }
                // With a preferred language, the saved server is accepted only if a
                // languageOptions row for that language points at it.
                for (String[] option : languageOptions()) {
                    if (option[0].equals(language) && Integer.parseInt(option[3]) == index) {
                        return servers.get(index);
                    }
                }
            }
        }
        return null;
    }

    public final void playNextEpisode() {
        if (this.nextEpisode == null) {
            return;
        }
        // Progress is saved before the activity is recreated for the next episode.
        saveHistory(false);
        Intent intent = new Intent(this, PlayerActivity.class).putExtra("item", this.item.toJson().toString())
                .putExtra("season", this.nextEpisode[0]).putExtra("episode", this.nextEpisode[1]);
        MediaItem entry = this.item;
        int[] next = this.nextEpisode;
        DownloadItem saved = DownloadIndex.findReady(this, entry, next[0], next[1]);
        // When the next episode has been downloaded, its id goes into the intent so onCreate can
        // play the local copy.
        if (saved != null) {
            intent.putExtra("dl", saved.itemId);
        }
        // The new intent replaces the current one and recreate runs onCreate again with it.
        setIntent(intent);
        recreate();
    }

    public final void updateProgress(JSONObject progress) {
        if (progress == null) {
            return;
        }
        checkedServers = progress.optInt("checked");
        // The "checked of total" text is written only when the total is positive; the checked
        // count is stored either way.
        if ((totalServers = progress.optInt("total")) > 0) {
            progressView.setText(checkedServers + " of " + totalServers + " servers checked");
        }
    }

    public final void updateControls() {
        // Returns early until setupPlayer has built the controls.
        if (controlsOverlay == null) {
            return;
        }
        Player basePlayer = player;
        boolean visible = true;
        boolean playing = basePlayer != null && basePlayer.isPlaying();
        ExoPlayer exo = player;
        boolean buffering = exo != null && exo.getPlaybackState() == 2 && player.getPlayWhenReady();
        // The pause icon shows while playing, or while buffering with play-when-ready set;
        // otherwise the play icon shows.
        playPauseIcon.setImageResource(!playing && (!buffering || !player.getPlayWhenReady()) ? 2131165286 : 2131165283);
        View spinner = centerControls.findViewWithTag("busy");
        // The spinner is hidden whenever the error overlay is up, even during buffering.
        spinner.setVisibility(buffering && !isErrorShown() ? 0 : 8);
        int height = currentHeight();
        // A pinned quality wins over the current height, and "Auto" is shown only when neither is
        // known.
        qualityButton.setText(selectedHeight > 0 ? selectedHeight + "p" : height > 0 ? height + "p" : "Auto");
        if (!servers.isEmpty()) {
            // A trailing ellipsis marks that more servers are still being searched for.
            serverButton.setText(servers.get(serverIndex).name + (searchingMore ? " \u2026" : ""));
        }
        String language = currentAudioLanguage();
        audioButton.setText(!language.isEmpty() && !language.equals("orig") ? LanguageCodes.displayName(language) : "Audio & Subtitles");
        ExoPlayer current = player;
        // nearEnd holds when the duration is positive and exceeds the position by less than
        // 120000, and it keeps Next visible even with controls hidden.
        boolean nearEnd = current != null && current.getDuration() > 0L && player.getDuration() - player.getCurrentPosition() < 120000L;
        nextButton.setVisibility(nextEpisode != null && (nearEnd || controlsVisible) ? 0 : 8);
        // Controls only hide when they were asked to, no panel is open, no seek drag is active,
        // and the player is absent or set to play when ready.
        if (!controlsVisible && openPanel.isEmpty() && !userSeeking) {
            ExoPlayer active = player;
            if (active == null || active.getPlayWhenReady()) {
                visible = false;
            }
        }
        controlsOverlay.setVisibility(0);
        float alpha;
        if (visible) {
            alpha = 1.0F;
        } else {
            alpha = 0.0F;
        }
        // The fade runs only when the target alpha differs from the top bar's current alpha, so
        // repeated calls do not restart it.
        if (topBar.getAlpha() != alpha) {
            topBar.animate().alpha(alpha).setDuration(180L).start();
            bottomBar.animate().alpha(alpha).setDuration(180L).start();
            // Children 0 and 1 of controlsOverlay are the two gradient shades added first in
            // setupPlayer.
            for (int i = 0; i < 2; i++) {
                controlsOverlay.getChildAt(i).animate().alpha(alpha).setDuration(180L).start();
            }
            centerControls.getChildAt(0).animate().alpha(alpha).setDuration(180L).start();
        }
        topBar.setEnabled(visible);
        topBar.setVisibility(visible ? 0 : 4);
        bottomBar.setVisibility(visible ? 0 : 4);
        centerControls.getChildAt(0).setVisibility(!visible ? 4 : 0);
    }

    public final long savedPosition() {
        if (!isLive) {
            MediaItem entry = this.item;
            if (entry != null) {
                WatchState state = LibraryStore.resumeFor(entry);
                // For shows, the saved state counts only when its season and episode match the
                // ones being played.
                if (state != null && (!this.item.isTv() || state.season == season && state.episode == episode)) {
                    long position = state.position;
                    // Resume only between 30 s in and 60 s before the end: in a 100-minute title,
                    // 99.5 minutes gives 0 and the title starts over.
                    if (position > 30000L && position < state.duration - 60000L) {
                        return position;
                    }
                }
            }
        }
        return 0L;
    }

    public final FrameLayout roundButton(int icon, int iconSize, String caption) {
        FrameLayout button = new FrameLayout(this);
        // The round background is shared by the rewind, play and forward buttons; setupPlayer then
        // gives play a darker one.
        button.setBackground(Views.ripple(Views.rounded(Views.dp(this, 99.0F), 1073741824), 872415231));
        ImageView image = new ImageView(this);
        image.setImageResource(icon);
        image.setImageTintList(ColorStateList.valueOf(-1));
        float size;
        button.addView(image, new FrameLayout.LayoutParams(Views.dp(this, size = iconSize), Views.dp(this, size), 17));
        // The caption sits centred on the icon, 3 dp lower.
        if (caption != null) {
            TextView captionView = Views.label(this, 10.0F, -1, App.boldFont);
            captionView.setText(caption);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-2, -2, 17);
            params.topMargin = Views.dp(this, 3.0F);
            button.addView(captionView, params);
        }
        button.setClickable(true);
        return button;
    }

    // Stores the watch position at the head of the history list, capped at 100 entries.
    public final void saveHistory(boolean atEnd) {
        // Nothing is saved for live streams, before an item is known, or once the player has been
        // released.
        if (!isLive && this.item != null) {
            ExoPlayer exo = player;
            if (exo != null) {
                long duration = exo.getDuration();
                long position;
                if (atEnd) {
                    position = duration;
                } else {
                    position = player.getCurrentPosition();
                }
                // For a partly downloaded file the stored download duration replaces the player's
                // value, and nothing is saved when that is unknown.
                if (partialPlaylist != null) {
                    duration = download.duration;
                    if (duration <= 0L) {
                        return;
                    }
                    if (atEnd) {
                        position = player.getDuration();
                    }
                }
                // Positions under 5 s are not worth recording.
                if (duration > 0L && position >= 5000L) {
                    this.lastSavedAt = System.currentTimeMillis();
                    MediaItem entry = this.item;
                    boolean show = entry.isTv();
                    // Movies are stored with season and episode 0.
                    int savedSeason = show ? season : 0;
                    int savedEpisode = this.item.isTv() ? episode : 0;
                    if (entry.id != 0 && duration > 0L) {
                        JSONArray history = LibraryStore.readArray("hist");
                        JSONArray updated = new JSONArray();
                        JSONObject record = entry.toJson();
                        try {
                            record.put("s", savedSeason).put("e", savedEpisode).put("pos", position).put("dur", duration)
                                    .put("at", System.currentTimeMillis());
                        } catch (Exception ignored) {}
                        updated.put(record);
                        // The new record goes first, then older records except the one for the
                        // same id and kind, stopping at 100 in total.
                        for (int i = 0; i < history.length() && updated.length() < 100; i++) {
                            JSONObject old = history.optJSONObject(i);
                            if (old != null && (old.optInt("id") != entry.id || !old.optString("k").equals(entry.mediaType))) {
                                updated.put(old);
                            }
                        }
                        LibraryStore.prefs.edit().putString("hist", updated.toString()).apply();
                        // changeCount is bumped after every write of the history.
                        LibraryStore.version++;
                    }
                }
            }
        }
    }

    // True on a metered network when data saver or battery saver is on.
    public final boolean isDataSaver() {
        boolean saver = false;
        try {
            ConnectivityManager connectivity = (ConnectivityManager) getSystemService("connectivity");
            // Only a metered network can count as data saving; exceptions count as not saving.
            if (connectivity != null && connectivity.isActiveNetworkMetered()) {
                PowerManager power = (PowerManager) getSystemService("power");
                // On a metered network, a restrict-background status of 3 is enough; any other
                // status needs power save mode to be on.
                if (connectivity.getRestrictBackgroundStatus() != 3) {
                    if (power == null) {
                        return saver;
                    }
                    if (!power.isPowerSaveMode()) {
                        return saver;
                    }
                }
                saver = true;
            }
        } catch (Exception ignored) {}
        return saver;
    }

    // Any pending hide is dropped first, then re-armed for 3200 ms only while playing and with no
    // panel open.
    public final void scheduleHide() {
        View rootView = this.root;
        PlayerActivityTask hide = hideControlsTask;
        rootView.removeCallbacks(hide);
        Player basePlayer = player;
        if (basePlayer != null && basePlayer.isPlaying() && openPanel.isEmpty()) {
            this.root.postDelayed(hide, 3200L);
        }
    }

    public final void searchOnDevice() {
        // A known service outage and a failed com.bumptech.glide.e_2.q check both end in a fatal
        // error that offers a retry.
        if (RemoteConfig.down) {
            showFatalError("Can't reach the server", "Our server can't be reached right now. Please try again later.", true);
            return;
        }
        if (!com.bumptech.glide.e_2.q(this)) {
            showFatalError("Can't reach the server", "Check your connection and try again.", true);
            return;
        }
        root.removeCallbacks(searchTimeout);
        TextView status = statusView;
        if (status != null) {
            status.setText("Searching on this phone\u2026");
        }
        String type = item.isTv() ? "tv" : "movie";
        StringBuilder builder;
        int last;
        // The key has the same layout as contentKey: "tv:42:2:5" for season 2 episode 5, or
        // "movie:42".
        if (item.isTv()) {
            builder = new StringBuilder("tv:");
            builder.append(item.id);
            builder.append(":");
            builder.append(season);
            builder.append(":");
            last = this.episode;
        } else {
            builder = new StringBuilder("movie:");
            last = item.id;
        }
        String key = builder.append(last).toString();
        App.runOnWorker(this, new StreamCallback(this, type, 1), new StreamCallback(this, key, 2));
    }

    public final void addFoundSource(String name, String url, String type, String referer, String origin, String pageUrl) {
        // Pending subtitles are taken and cleared before the URL is checked, so a rejected source
        // still uses them up.
        CopyOnWriteArrayList subtitles = this.pendingSubtitles;
        this.pendingSubtitles = null;
        // Only URLs starting with "http" are accepted, and a URL that is already listed is
        // ignored.
        if (url != null && url.startsWith("http")) {
            for (StreamInfo4 server : servers) {
                if (server.url.equals(url)) {
                    return;
                }
            }
            int suffix = 2;
            String label = name;
            // Finds a free label: "Name", then "Name 2", "Name 3" and so on until none of the
            // servers uses it.
            while (true) {
                boolean taken = false;
                for (StreamInfo4 server : servers) {
                    if (server.name.equals(label)) {
                        taken = true;
                    }
                }
                if (!taken) {
                    StreamInfo4 server = new StreamInfo4();
                    server.name = label;
                    server.url = url;
                    // A source with no type is treated as HLS.
                    server.type = type == null || type.isEmpty() ? "hls" : type;
                    server.found = true;
                    FoundSource source = new FoundSource();
                    server.source = source;
                    source.name = name;
                    source.url = url;
                    source.type = server.type;
                    source.referer = referer == null ? "" : referer;
                    source.origin = origin == null ? "" : origin;
                    source.userAgent = pageUrl;
                    servers.add(server);
                    if (subtitles != null) {
                        server.source.subtitles = subtitles;
                        server.subtitles = subtitles;
                    }
                    // The first source ends the loading screen; later ones switch over
                    // automatically only while an error is showing, switching is not blocked and
                    // the stream is not live.
                    if (!sourcesReady) {
                        sourcesReady = true;
                        finishLoading(new PlayerActivityTask(this, 10));
                    } else if (player != null && isErrorShown() && !autoSwitchBlocked && !this.isLive) {
                        showToast("Trying " + server.name + "\u2026");
                        // The new server is the last one in the list, and it is not remembered as
                        // a manual choice.
                        switchServer(servers.size() - 1, false);
                    } else {
                        renderPanel();
                    }
                    return;
                }
                label = name + " " + suffix;
                suffix++;
            }
        }
    }

    public final void addSectionHeader(LinearLayout parent, String text) {
        TextView view = Views.label(this, 11.0F, -7366999, App.boldFont);
        view.setText(text.toUpperCase(Locale.ROOT));
        view.setLetterSpacing(0.14F);
        view.setPadding(Views.dp(this, 8.0F), Views.dp(this, 12.0F), Views.dp(this, 8.0F), Views.dp(this, 6.0F));
        parent.addView(view);
    }

    // Merges a server list into `servers`, or falls back to a single source when the list is
    // empty.
    public final void mergeServers(JSONArray list, JSONObject single) {
        if (list != null && list.length() != 0) {
            String currentName;
            // The current server's name is noted first, since the reordering below can move it.
            if (servers.isEmpty()) {
                currentName = null;
            } else {
                currentName = servers.get(serverIndex).name;
            }
            ArrayList<String> order = new ArrayList<>();
            for (int i = 0; i < list.length(); i++) {
                JSONObject entry = list.optJSONObject(i);
                if (entry != null) {
                    String name = entry.optString("name");
                    order.add(name);
                    StreamInfo4 existing = null;
                    for (StreamInfo4 server : servers) {
                        if (server.name.equals(name)) {
                            existing = server;
                        }
                    }
                    if (existing != null) {
                        JSONObject meta = entry.optJSONObject("meta");
                        // Existing servers only pick up metadata or subtitles they do not have
                        // yet; values already set are never replaced.
                        if (!existing.metaLoaded && meta != null) {
                            applyMeta(existing, meta);
                        }
                        JSONArray subtitles = entry.optJSONArray("subtitles");
                        if (((List) existing.subtitles).isEmpty() && subtitles != null) {
                            addSubtitles(existing, subtitles);
                        }
                    } else {
                        StreamInfo4 server = new StreamInfo4();
                        server.name = name;
                        server.url = entry.optString("src");
                        server.type = entry.optString("type", "hls");
                        JSONArray subtitles = entry.optJSONArray("subtitles");
                        if (subtitles != null) {
                            addSubtitles(server, subtitles);
                        }
                        JSONObject meta = entry.optJSONObject("meta");
                        if (meta != null) {
                            applyMeta(server, meta);
                        }
                        // Entries without a src are never added.
                        if (!server.url.isEmpty()) {
                            servers.add(server);
                        }
                    }
                }
            }
            // After reordering with an L.w_2 built from the incoming name order, serverIndex is
            // found again by name so it still points at the same server.
            Collections.sort(servers, new L.w_2(order, 4));
            if (currentName != null) {
                for (int i = 0; i < servers.size(); i++) {
                    if (servers.get(i).name.equals(currentName)) {
                        serverIndex = i;
                    }
                }
            }
            return;
        }
        // The single fallback only applies when nothing else is known yet and it carries a src; it
        // is always named "Server 1".
        if (single != null && !single.optString("src").isEmpty() && servers.isEmpty()) {
            StreamInfo4 server = new StreamInfo4();
            server.name = "Server 1";
            server.url = single.optString("src");
            server.type = single.optString("type", "hls");
            servers.add(server);
        }
    }

    public final void seekBy(long offset) {
        ExoPlayer exo = player;
        // Ignored for live streams and before the player exists.
        if (exo != null && !isLive) {
            long duration = exo.getDuration();
            long target = Math.max(0L, player.getCurrentPosition() + offset);
            // Seeks stop 500 ms short of the end: with duration 600000, position 595000 and
            // +10000, the target 605000 becomes 599500; below zero clamps to 0.
            long clamped = duration > 0L ? Math.min(duration - 500L, target) : target;
            player.seekTo(clamped);
        }
    }

    public final void applyAspect() {
        PlayerView view = this.playerView;
        if (view == null) {
            return;
        }
        View surface = view.getVideoSurfaceView();
        if (surface != null) {
            // The surface scale is reset first so an earlier zoom or ratio mode does not stick.
            surface.setScaleX(1.0F);
            surface.setScaleY(1.0F);
        }
        AspectRatioFrameLayout frame = (AspectRatioFrameLayout) this.playerView.findViewById(androidx.media3.ui.R.id.exo_content_frame);
        switch (aspectMode) {
            case "stretch":
                this.playerView.setResizeMode(3);
                break;
            case "4:3":
            case "16:9":
            case "21:9":
                this.playerView.setResizeMode(0);
                if (frame != null && surface != null) {
                    String[] parts = aspectMode.split(":");
                    // "16:9" gives 16/9, about 1.778.
                    float ratio = Float.parseFloat(parts[0]) / Float.parseFloat(parts[1]);
                    ExoPlayer exo = player;
                    VideoSize videoSize;
                    if (exo == null) {
                        videoSize = VideoSize.UNKNOWN;
                    } else {
                        videoSize = exo.getVideoSize();
                    }
                    int height = videoSize.height;
                    // Horizontal scale is the wanted ratio divided by the video's display aspect
                    // ratio; when that is 1.333 and the mode is 16:9, scaleX is about 1.333, and a
                    // zero height leaves the scale at 1.
                    surface.setScaleX(ratio / (height > 0 ? videoSize.width * videoSize.pixelWidthHeightRatio / height : ratio));
                }
                break;
            case "fill":
                this.playerView.setResizeMode(4);
                break;
            case "zoom":
                this.playerView.setResizeMode(0);
                if (surface != null) {
                    // Zoom enlarges both axes by 33%, cropping the edges.
                    surface.setScaleX(1.33F);
                    surface.setScaleY(1.33F);
                }
                break;
            default:
                this.playerView.setResizeMode(0);
                break;
        }
    }

    public final void selectAudioTrack(ItemData track) {
        ExoPlayer exo = player;
        if (exo != null) {
            TrackSelectionParameters.Builder selection = exo.getTrackSelectionParameters().buildUpon();
            Tracks.Group group = track.group;
            int index = track.index;
            // The override names a single track index inside the chosen group.
            selection.setOverrideForType(new TrackSelectionOverride(group.getMediaTrackGroup(), index));
            exo.setTrackSelectionParameters(selection.build());
        }
    }

    public final ArrayList<ItemData> audioTracks() {
        ArrayList<ItemData> tracks = new ArrayList<>();
        ExoPlayer exo = player;
        if (exo == null) {
            return tracks;
        }
        for (Tracks.Group group : exo.getCurrentTracks().getGroups()) {
            // Only groups whose type is 1 are listed, and within them only supported tracks.
            if (group.getType() != 1) {
                continue;
            }
            for (int i = 0; i < group.length; i++) {
                if (group.isTrackSupported(i)) {
                    Format format = group.getTrackFormat(i);
                    ItemData track = new ItemData();
                    track.group = group;
                    track.index = i;
                    String language = format.language;
                    // Missing language and label become empty strings, which audioTrackLabel and
                    // languageKey treat as unknown.
                    if (language == null) {
                        language = "";
                    }
                    track.language = language;
                    String label = format.label;
                    track.label = label != null ? label : "";
                    track.selected = group.isTrackSelected(i);
                    tracks.add(track);
                }
            }
        }
        return tracks;
    }

    public final void setControlsVisible(boolean visible) {
        controlsVisible = visible;
        // Any pending hide is cancelled; showing re-arms it, hiding leaves it off.
        root.removeCallbacks(hideControlsTask);
        if (visible) {
            scheduleHide();
        }
        updateControls();
    }

    public final void selectQuality(int height) {
        ExoPlayer exo = player;
        if (exo == null) {
            return;
        }
        this.selectedHeight = height;
        // A negative height returns to adaptive selection.
        if (height < 0) {
            TrackSelectionParameters.Builder selection = exo.getTrackSelectionParameters().buildUpon();
            selection.clearOverridesOfType(2);
            exo.setTrackSelectionParameters(selection.build());
            return;
        }
        // Heights are matched against the current videoQualities map; an unknown height does
        // nothing more.
        Object[] entry = videoQualities(exo).get(height);
        if (entry == null) {
            return;
        }
        List indexes = (List) entry[1];
        ExoPlayer target = player;
        TrackSelectionParameters.Builder selection = target.getTrackSelectionParameters().buildUpon();
        selection.setOverrideForType(new TrackSelectionOverride(((Tracks.Group) entry[0]).getMediaTrackGroup(), indexes));
        target.setTrackSelectionParameters(selection.build());
    }

    public final void loadSources() {
        // A service block message stops loading at once, with no retry.
        String[] block = RemoteConfig.getNotice(isLive);
        if (block != null) {
            showFatalError(block[0], block[1], false);
            return;
        }
        DownloadItem saved = download;
        String movie = "movie";
        String language = "";
        if (saved != null) {
            // Blocked titles refuse to play, even from a local download.
            if (MeshCore.isBlocked(this, item.isTv() ? "tv" : movie, item.id)) {
                showFatalError("Not available", "This title is not available on Reelhouse.", false);
            } else {
                File directory = DownloadIndex.itemFile(this, download);
                StreamInfo4 server = new StreamInfo4();
                server.name = "Downloaded";
                server.type = !"mp4".equals(download.type) ? "hls" : "mp4";
                String playlist;
                // The trimmed partial playlist, when one was built, replaces the download's own
                // file name.
                server.url = Uri.fromFile(new File(directory, (playlist = partialPlaylist) == null ? download.sourceUrl : playlist)).toString();
                // "orig" becomes an empty code so languageKey falls back to the original language.
                if (!"orig".equals(download.language)) {
                    language = download.language;
                }
                String audioName;
                // A non-empty audioLabel wins over audioName.
                if (download.languageLabel.isEmpty()) {
                    audioName = download.audio;
                } else {
                    audioName = download.languageLabel;
                }
                if (!audioName.isEmpty() || !language.isEmpty()) {
                    server.audio.add(new String[]{audioName, language});
                }
                int height = download.height;
                if (height > 0) {
                    server.heights.add(Integer.valueOf(height));
                }
                // Marked as loaded so the download appears in languageOptions even without audio
                // rows.
                server.metaLoaded = true;
                for (int i = 0; i < download.subFiles.length(); i++) {
                    JSONObject subtitle = download.subFiles.optJSONObject(i);
                    if (subtitle != null) {
                        File file = new File(directory, subtitle.optString("file"));
                        // Subtitle rows whose file is missing on disk are skipped.
                        if (file.isFile()) {
                            ((List) server.subtitles)
                                    .add(new String[]{subtitle.optString("label"), subtitle.optString("lang"),
                                    Uri.fromFile(file).toString()});
                        }
                    }
                }
                servers.add(server);
                statusView.setText(partialPlaylist != null ? "Playing the part downloaded so far" : "Playing from your downloads");
                finishLoading(new PlayerActivityTask(this, 7));
            }
            return;
        }
        JSONObject config = com.bumptech.glide.e_2.d(this);
        String telegram;
        if (config == null) {
            telegram = "";
        } else {
            telegram = config.optString("telegram");
        }
        // A link that does not match the pattern is replaced by a fixed default only when there is
        // no config at all; with a config present the prompt is skipped.
        if (!telegram.matches("^https://(t\\.me|telegram\\.me)/.*")) {
            if (config == null) {
                telegram = "https://t.me/+ExampleInvite";
            } else {
                telegram = "";
            }
        }
        if (!telegram.isEmpty()) {
            JSONObject prompt;
            // Missing tgPrompt uses an empty object and built-in texts; a tgPrompt that is present
            // but not an object gives null and no prompt.
            if (config != null && config.has("tgPrompt")) {
                prompt = config.optJSONObject("tgPrompt");
            } else {
                prompt = new JSONObject();
            }
            if (prompt != null) {
                String promptTitle = prompt.optString("title", "Join our Telegram");
                String promptText = prompt.optString("text", "Get new movies, episodes and working links first.");
                String joinText = prompt.optString("join", "Join Telegram");
                String alreadyText = prompt.optString("already", "Already joined");
                // Clamped to 3–60 s with a default of 8, so 120 becomes 60 and 1 becomes 3.
                int seconds = Math.min(60, Math.max(3, prompt.optInt("seconds", 8)));
                String heading = !promptTitle.isEmpty() ? promptTitle : "Join our Telegram";
                this.promptShown = true;
                FrameLayout overlay = new FrameLayout(this);
                overlay.setBackgroundColor(-1291845632);
                overlay.setClickable(true);
                LinearLayout card = Views.vertical(this);
                card.setGravity(1);
                card.setBackground(Views.outlined(Views.dp(this, 20.0F), -15657956, Views.dp(this, 1.0F), -14275782));
                card.setPadding(Views.dp(this, 24.0F), Views.dp(this, 22.0F), Views.dp(this, 24.0F), Views.dp(this, 18.0F));
                View logo = Views.icon(this, 2131165300, -1, 30);
                logo.setBackground(Views.rounded(Views.dp(this, 99.0F), -14508327));
                logo.setPadding(Views.dp(this, 12.0F), Views.dp(this, 12.0F), Views.dp(this, 12.0F), Views.dp(this, 12.0F));
                card.addView(logo, new LinearLayout.LayoutParams(Views.dp(this, 56.0F), Views.dp(this, 56.0F)));
                TextView headingView = Views.paragraph(this, 19.0F, -1249548, App.boldFont);
                headingView.setText(heading);
                headingView.setGravity(17);
                card.addView(headingView, Views.margins(-2, -2, 0, Views.dp(this, 14.0F), 0, 0));
                if (!promptText.isEmpty()) {
                    TextView textView = Views.paragraph(this, 14.0F, -7366999, App.regularFont);
                    textView.setText(promptText);
                    textView.setGravity(17);
                    card.addView(textView, Views.margins(-2, -2, 0, Views.dp(this, 6.0F), 0, 0));
                }
                ViewGroup buttons = Views.horizontal(this);
                View join = Views.button(this, joinText, 0, false);
                join.setBackground(Views.ripple(Views.rounded(Views.dp(this, 99.0F), -14508327), 872415231));
                join.setOnClickListener(new ArgClick(this, telegram, 14));
                buttons.addView(join, Views.margins(-2, Views.dp(this, 44.0F), 0, 0, Views.dp(this, 10.0F), 0));
                View dismiss = Views.button(this, alreadyText, 0, false);
                int buttonHeight = Views.dp(this, 44.0F);
                buttons.addView(dismiss, new LinearLayout.LayoutParams(-2, buttonHeight));
                card.addView(buttons, Views.margins(-2, -2, 0, Views.dp(this, 18.0F), 0, 0));
                View countdown = new View(this);
                countdown.setBackground(Views.rounded(Views.dp(this, 2.0F), -14508327));
                card.addView(countdown, Views.margins(-1, Views.dp(this, 3.0F), 0, Views.dp(this, 16.0F), 0, 0));
                overlay.addView(card, new FrameLayout.LayoutParams(Views.dp(this, 380.0F), -2, 17));
                root.addView(overlay, new FrameLayout.LayoutParams(-1, -1));
                // One close runnable is shared by the dismiss button and the countdown timer.
                TaskRunner close = new TaskRunner(this, overlay, 19);
                dismiss.setOnClickListener(new RunnableClick(close, 11));
                // The bar shrinks over the prompt's lifetime, then the prompt closes itself.
                countdown.setPivotX(0.0F);
                ViewPropertyAnimator animator = countdown.animate().scaleX(0.0F);
                long delay = seconds * 1000L;
                animator.setDuration(delay).setInterpolator(new LinearInterpolator()).start();
                root.postDelayed(close, delay);
            }
        }
        // Loading carries on under the prompt: live streams go to TokenRequest, everything else goes
        // to TokenPollTask.
        if (isLive) {
            long now = System.currentTimeMillis();
            TokenRequest task = new TokenRequest(this, now);
            PlayerCallback callback = new PlayerCallback(this, 0);
            AsyncCallbackTask job = new AsyncCallbackTask(task, this, callback, 3);
            App.workerExecutor.execute(job);
        } else {
            String type;
            if (item.isTv()) {
                type = "tv";
            } else {
                type = "movie";
            }
            if (MeshCore.isBlocked(this, type, item.id)) {
                showFatalError("Not available", "This title is not available on Reelhouse.", false);
            } else {
                long now = System.currentTimeMillis();
                // Race and probe state are reset before a new search, so nothing from an earlier
                // search can choose the server.
                speedRace = null;
                probedServer = "";
                raceStarting = false;
                TokenPollTask task = new TokenPollTask(this, now, type);
                StreamCallback callback = new StreamCallback(this, type, 0);
                AsyncCallbackTask job = new AsyncCallbackTask(task, this, callback, 3);
                App.workerExecutor.execute(job);
            }
        }
    }

    public final void showPlaybackError(String heading, String message) {
        ViewGroup overlay = errorOverlay;
        if (overlay == null) {
            return;
        }
        overlay.removeAllViews();
        LinearLayout column = Views.vertical(this);
        column.setGravity(1);
        TextView headingView = Views.heading(this, heading, 30.0F);
        headingView.setGravity(17);
        column.addView(headingView);
        TextView messageView = Views.paragraph(this, 14.0F, -7366999, App.regularFont);
        // With no message, a generic hint is shown along with Retry and, when more than one server
        // exists, Servers; with a message only Back appears.
        messageView.setText(message != null ? message : "Check your connection, or pick another server.");
        messageView.setGravity(17);
        column.addView(messageView, Views.margins(-2, -2, 0, Views.dp(this, 6.0F), 0, 0));
        ViewGroup buttons = Views.horizontal(this);
        if (message == null) {
            View retry = Views.button(this, "Retry", 2131165288, true);
            retry.setOnClickListener(new PlayerClickListener(this, 6));
            buttons.addView(retry, Views.margins(-2, Views.dp(this, 44.0F), 0, 0, Views.dp(this, 10.0F), 0));
            if (servers.size() > 1) {
                View serversButton = Views.button(this, "Servers", 2131165291, false);
                serversButton.setOnClickListener(new PlayerClickListener(this, 7));
                buttons.addView(serversButton, Views.margins(-2, Views.dp(this, 44.0F), 0, 0, Views.dp(this, 10.0F), 0));
            }
        }
        View back = Views.button(this, "Back", 2131165265, false);
        back.setOnClickListener(new PlayerClickListener(this, 8));
        int buttonHeight = Views.dp(this, 44.0F);
        buttons.addView(back, new LinearLayout.LayoutParams(-2, buttonHeight));
        column.addView(buttons, Views.margins(-2, -2, 0, Views.dp(this, 18.0F), 0, 0));
        errorOverlay.addView(column, new FrameLayout.LayoutParams(-2, -2, 17));
        errorOverlay.setVisibility(0);
        // Start and HLS stall timers are cancelled so they cannot fire over the error.
        root.removeCallbacks(startTimeout);
        root.removeCallbacks(hlsStallCheck);
        updateControls();
    }

    public final ExoPlayer createPlayer(long initialBitrate) {
        int defaultWakeMode = 2;
        // The HTTP client is built once per activity, with a HeaderInterceptor added, and reused
        // on later createPlayer calls.
        if (this.httpClient == null) {
            OkHttpClient.Builder clientBuilder = App.httpClient.newBuilder();
            HeaderInterceptor interceptor = new HeaderInterceptor(1);
            clientBuilder.addInterceptor(interceptor);
            this.httpClient = clientBuilder.build();
        }
        OkHttpClient client = this.httpClient;
        OkHttpDataSource.Factory httpFactory = new OkHttpDataSource.Factory(client);
        DataSource.Factory dataSourceFactory = httpFactory;
        httpFactory.setUserAgent("ReelhouseApp/6.3");
        ActivityManager activityManager = (ActivityManager) getSystemService("activity");
        boolean lowMemory;
        // Counts as low memory on a low-RAM device, with a memory class under 192, or when no
        // ActivityManager is available.
        if (activityManager != null && !activityManager.isLowRamDevice() && activityManager.getMemoryClass() >= 192) {
            lowMemory = false;
        } else {
            lowMemory = true;
        }
        // 30% of the heap, kept between 24 MiB and 40 or 120 MiB: with a 256 MiB heap, 76.8 MiB
        // fits under 120 MiB and is used as is.
        int targetBufferBytes = (int) Math.max(25165824L,
                Math.min(lowMemory ? 41943040L : 125829120L, Runtime.getRuntime().maxMemory() * 3L / 10L));
        int minBufferMs = lowMemory ? 20000 : 40000;
        int maxBufferMs;
        if (lowMemory) {
            maxBufferMs = 60000;
        } else {
            maxBufferMs = 150000;
        }
        int backBufferMs;
        if (lowMemory) {
            backBufferMs = 30000;
        } else {
            backBufferMs = 60000;
        }
        DefaultAllocator allocator = new DefaultAllocator(true, 65536);
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder().setAllocator(allocator)
                .setBufferDurationsMs(minBufferMs, maxBufferMs, 1500, 3000).setTargetBufferBytes(targetBufferBytes)
                .setBackBuffer(backBufferMs, true).build();
        AdaptiveTrackSelection.Factory adaptiveFactory = new AdaptiveTrackSelection.Factory(15000,
                AdaptiveTrackSelection.DEFAULT_MAX_DURATION_FOR_QUALITY_DECREASE_MS,
                AdaptiveTrackSelection.DEFAULT_MIN_DURATION_TO_RETAIN_AFTER_DISCARD_MS, AdaptiveTrackSelection.DEFAULT_BANDWIDTH_FRACTION);
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(this, adaptiveFactory);
        DefaultBandwidthMeter.Builder meterBuilder = new DefaultBandwidthMeter.Builder(this);
        // Seed every network type with the bitrate measured during the server race.
        if (initialBitrate > 0L && download == null && !isLive) {
            // The race result replaces every network type's starting estimate; downloads and live
            // streams keep the defaults.
            meterBuilder.setInitialBitrateEstimate(initialBitrate);
        }
        latestBandwidthMeter = meterBuilder.build();
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this);
        renderersFactory.setEnableDecoderFallback(true);
        ExoPlayer.Builder builder = new ExoPlayer.Builder(this, renderersFactory);
        DefaultDataSource.Factory defaultDataSource = new DefaultDataSource.Factory(this);
        androidx.media3.extractor.DefaultExtractorsFactory extractors = new androidx.media3.extractor.DefaultExtractorsFactory();
        DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(defaultDataSource, extractors);
        DataSource.Factory wrappedFactory;
        // Downloads wrap the HTTP factory in a DefaultDataSource.Factory, streams go through the
        // shared media cache, and live streams use the plain factory.
        if (download != null) {
            wrappedFactory = new DefaultDataSource.Factory(this, dataSourceFactory);
            dataSourceFactory = wrappedFactory;
        } else if (!isLive) {
            try {
                CacheDataSource.Factory cacheFactory = new CacheDataSource.Factory();
                wrappedFactory = cacheFactory;
                cacheFactory.setCacheReadDataSourceFactory(new FileDataSource.Factory());
                cacheFactory.setCache(MediaCacheHolder.getMediaCache(this));
                cacheFactory.setCacheKeyFactory(MediaCacheHolder.recentCache);
                cacheFactory.setUpstreamDataSourceFactory(dataSourceFactory);
                cacheFactory.setFlags(2);
                dataSourceFactory = wrappedFactory;
            } catch (Throwable ignored) {}
        }
        // The chosen factory is set on the media source factory.
        mediaSourceFactory.setDataSourceFactory(dataSourceFactory);
        builder.setMediaSourceFactory(mediaSourceFactory);
        builder.setLoadControl(loadControl);
        builder.setTrackSelector(trackSelector);
        DefaultBandwidthMeter meter = latestBandwidthMeter;
        builder.setBandwidthMeter(meter);
        AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(1).setContentType(3).build();
        builder.setAudioAttributes(audioAttributes, true);
        builder.setHandleAudioBecomingNoisy(true);
        builder.setSeekBackIncrementMs(10000L);
        builder.setSeekForwardIncrementMs(10000L);
        // Downloads use wake mode 1; everything else uses 2.
        int wakeMode = download != null ? 1 : defaultWakeMode;
        builder.setWakeMode(wakeMode);
        ExoPlayer exo = builder.build();
        TrackSelectionParameters.Builder selection = exo.getTrackSelectionParameters().buildUpon();
        selection.setTrackTypeDisabled(3, true);
        exo.setTrackSelectionParameters(selection.build());
        return exo;
    }

    public final int recentStallCount() {
        // Timestamps under a minute old are counted; older ones stay in the deque.
        long now = System.currentTimeMillis();
        int count = 0;
        for (Long time : recentStalls) {
            if (now - time < 60000L) {
                count++;
            }
        }
        return count;
    }

    public final void showLoadingScreen() {
        (loadingScreen = new FrameLayout(this)).setBackgroundColor(-16184560);
        String backdrop;
        // Live streams have no backdrop image; for titles the w780 backdrop is shown faint behind
        // the shade.
        if (isLive) {
            backdrop = "";
        } else {
            backdrop = ApiClient.buildImageUrl("w780", item.backdropPath);
        }
        if (!backdrop.isEmpty()) {
            ImageView image = new ImageView(this);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setAlpha(0.35F);
            Views.loadImage(image, backdrop);
            loadingScreen.addView(image, new FrameLayout.LayoutParams(-1, -1));
        }
        View shade = new View(this);
        shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{-234288368, -1727460592, -871822576}));
        loadingScreen.addView(shade, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout column = Views.vertical(this);
        column.setGravity(1);
        ImageView logo = new ImageView(this);
        logo.setImageResource(2131165320);
        logo.setAdjustViewBounds(true);
        column.addView(logo, new LinearLayout.LayoutParams(Views.dp(this, 150.0F), -2));
        ProgressRingView ring = new ProgressRingView(this);
        loadingRing = ring;
        // The ring is put into its live mode for live streams.
        if (isLive) {
            ring.indeterminate = true;
        }
        column.addView(ring, Views.margins(Views.dp(this, 84.0F), Views.dp(this, 84.0F), 0, Views.dp(this, 20.0F), 0, 0));
        TextView headingView = Views.paragraph(this, 26.0F, -1249548, App.displayFont);
        headingView.setText(title);
        headingView.setGravity(17);
        headingView.setMaxLines(2);
        headingView.setLetterSpacing(0.03F);
        column.addView(headingView, Views.margins(-2, -2, 0, Views.dp(this, 16.0F), 0, 0));
        (statusView = Views.label(this, 14.0F, -638783756, App.mediumFont)).setText(isLive ? "Tuning in\u2026" : "Searching\u2026");
        column.addView(statusView, Views.margins(-2, -2, 0, Views.dp(this, 8.0F), 0, 0));
        column.addView(progressView = Views.label(this, 12.0F, -7366999, App.regularFont), Views.margins(-2, -2, 0, Views.dp(this, 6.0F), 0, 0));
        loadingScreen.addView(column, new FrameLayout.LayoutParams(-2, -2, 17));
        View back = Views.iconButton(this, 2131165265, -1249548, 1711276032, 44, 24);
        back.setOnClickListener(new PlayerClickListener(this, 2));
        ViewGroup.MarginLayoutParams backParams = new FrameLayout.LayoutParams(Views.dp(this, 44.0F), Views.dp(this, 44.0F),
                8388659);
        backParams.setMargins(Views.dp(this, 16.0F), Views.dp(this, 14.0F), 0, 0);
        loadingScreen.addView(back, backParams);
        root.addView(loadingScreen, new FrameLayout.LayoutParams(-1, -1));
        // finishLoading measures from this time to decide its delay.
        searchStartedAt = System.currentTimeMillis();
        // The search timeout is posted with no delay, so it first runs on the next pass of the
        // main loop.
        root.post(searchTimeout);
    }

    public final void stopSearch() {
        if (item != null) {
            String key = contentKey();
            if (key != null) {
                // The shared active key is cleared only when it belongs to this title, so a search
                // for other content keeps running.
                if (key.equals(DhtNode.activeKey)) {
                    DhtNode.activeKey = null;
                }
            }
        }
        StreamSearcher session = peerSession;
        if (session != null) {
            session.cancelled = true;
            // The connections list is copied before closing each one, so the list can change while
            // the loop runs.
            for (Object connection : new ArrayList<>(session.activeSources)) {
                ((StreamSearch) connection).stop();
            }
            session.activeSources.clear();
            StreamSearcher.searchRunning = false;
            session.scheduleWebCacheClean();
        }
        peerSession = null;
    }

    // Servers to race against each other, optionally limited to one language and one quality tier.
    public final ArrayList<TaggedValue> raceCandidates(int limit, String language, boolean sameTier) {
        ArrayList<Integer> indexes = new ArrayList<>();
        // With a language, only servers carrying it are candidates; when none do, every server is
        // considered.
        if (!language.isEmpty()) {
            for (String[] option : languageOptions()) {
                int index = Integer.parseInt(option[3]);
                if (option[0].equals(language) && !indexes.contains(index)) {
                    indexes.add(Integer.valueOf(index));
                }
            }
        }
        if (indexes.isEmpty()) {
            for (int i = 0; i < servers.size(); i++) {
                indexes.add(Integer.valueOf(i));
            }
        }
        ArrayList<TaggedValue> candidates = new ArrayList<>();
        int tier = -1;
        for (Integer index : indexes) {
            int position = index;
            StreamInfo4 server = servers.get(position);
            // Found sources, failed or unsupported servers, DASH streams and servers without a URL
            // never race.
            if (server.found || failedServers.contains(server.name) || isUnsupported(server) || "dash".equals(server.type) || server.url.isEmpty()) {
                continue;
            }
            ArrayList heights = server.heights;
            int serverTier = qualityTier(heights.isEmpty() ? 0 : ((Integer) heights.get(0)).intValue());
            // The first eligible server fixes the tier, so with sameTier, servers of 1080, 720 and
            // 480 in that order give 1080 and 720 only.
            if (tier < 0) {
                tier = serverTier;
            }
            if (sameTier && serverTier != tier) {
                continue;
            }
            candidates.add(new TaggedValue(position, server.name, server.url, server.type));
            // The list stops growing as soon as it reaches the limit.
            if (candidates.size() >= limit) {
                break;
            }
        }
        return candidates;
    }

    public final void switchServer(int index, boolean remember) {
        // Ignored for the current index or one out of range.
        if (index != serverIndex && index >= 0) {
            if (index < servers.size()) {
                ExoPlayer exo = player;
                if (exo != null) {
                    // The old server's position is kept only when it is positive, and playing
                    // stays on once any attempt was playing.
                    resumePosition = exo.getCurrentPosition() > 0L ? player.getCurrentPosition() : resumePosition;
                    playWhenReady = playWhenReady || player.getPlayWhenReady();
                }
                serverIndex = index;
                retryCount = 0;
                if (remember) {
                    // When remembered, the choice is saved by name and marks the server as picked
                    // by hand.
                    LibraryStore.putPref("p_server", servers.get(index).name);
                    serverChosenManually = true;
                }
                // Subtitles are switched off because the list belongs to the old server.
                subtitleIndex = -1;
                loadedSubtitles = null;
                startPlayback();
                renderPanel();
            }
        }
    }

    // Caps video at 480p on data saver unless the user pinned a quality.
    public final TrackSelectionParameters.Builder applyDataSaver(TrackSelectionParameters.Builder selection) {
        // Capped at 480 only for streamed, non-live playback with no pinned quality on a saving
        // network; otherwise the video size limits are cleared.
        if (download == null && !isLive && savedQuality() <= 0 && isDataSaver()) {
            selection.setMaxVideoSize(Integer.MAX_VALUE, 480);
            return selection;
        }
        selection.clearVideoSizeConstraints();
        return selection;
    }

    public final void closePanel() {
        // Closing shows the controls again, which also re-arms the hide timer.
        openPanel = "";
        renderPanel();
        setControlsVisible(true);
    }

    public final String currentAudioLanguage() {
        ArrayList<ItemData> tracks = audioTracks();
        StreamInfo4 server = null;
        ItemData selected = null;
        for (ItemData track : tracks) {
            if (track.selected) {
                selected = track;
            }
        }
        // A selected track among several decides; a server that declares one audio row comes next;
        // then a single selected track, and finally the first declared row or the original
        // language.
        if (selected != null && tracks.size() > 1) {
            return languageKey(selected.label, selected.language);
        }
        if (!servers.isEmpty()) {
            server = servers.get(serverIndex);
        }
        List audio;
        if (server == null) {
            audio = new ArrayList<>();
        } else {
            audio = server.audio;
        }
        if (audio.size() == 1) {
            // One declared row wins over a lone track, so a server listing only Hindi reports "hi"
            // even when its track carries no language.
            return languageKey(((String[]) audio.get(0))[0], ((String[]) audio.get(0))[1]);
        }
        if (selected != null) {
            return languageKey(selected.label, selected.language);
        }
        return audio.isEmpty() ? originalLanguageKey() : languageKey(((String[]) audio.get(0))[0], ((String[]) audio.get(0))[1]);
    }

    public final ItemData findAudioTrack(String language) {
        // Returns the first track whose key matches, or null.
        for (ItemData track : audioTracks()) {
            if (languageKey(track.label, track.language).equals(language)) {
                return track;
            }
        }
        return null;
    }

    public final void finishLoading(Runnable next) {
        ProgressRingView ring = loadingRing;
        // The ring is drawn in its finished state and the status reads "Got it!" before moving on.
        ring.done = true;
        ring.invalidate();
        statusView.setText("Got it!");
        long elapsed = System.currentTimeMillis() - searchStartedAt;
        // Searches longer than 1200 ms wait 650 ms so the finished state is seen; quicker ones
        // continue at once.
        root.postDelayed(new TaskRunner(this, next, 20), elapsed > 1200L ? 650L : 0L);
    }

    public final void renderPanel() {
        int panel = -1;
        View scrim = settingsScrim;
        if (scrim == null) {
            return;
        }
        // The scrim is shown only while a panel is open.
        scrim.setVisibility(openPanel.isEmpty() ? 8 : 0);
        if (openPanel.isEmpty()) {
            return;
        }
        // The panel is rebuilt from scratch on every call, so it always reflects current state.
        panelBox.removeAllViews();
        LinearLayout header = Views.horizontal(this);
        header.setPadding(Views.dp(this, 18.0F), Views.dp(this, 6.0F), Views.dp(this, 6.0F), Views.dp(this, 6.0F));
        TextView headingView = Views.label(this, 17.0F, -1249548, App.boldFont);
        headingView.setText(openPanel.equals("audio") ? "Audio & Subtitles"
                : openPanel.equals("quality") ? "Quality" : openPanel.equals("server") ? "Servers" : "Settings");
        header.addView(headingView, new LinearLayout.LayoutParams(0, -2, 1.0F));
        if (openPanel.equals("server")) {
            View reload = Views.iconButton(this, 2131165288, -1249548, 0, 40, 20);
            reload.setContentDescription("Reload current server");
            reload.setOnClickListener(new PlayerClickListener(this, 0));
            header.addView(reload);
        }
        View close = Views.iconButton(this, 2131165271, -1249548, 0, 40, 22);
        close.setOnClickListener(new PlayerClickListener(this, 1));
        header.addView(close);
        panelBox.addView(header);
        View divider = new View(this);
        divider.setBackgroundColor(-14275782);
        panelBox.addView(divider, new LinearLayout.LayoutParams(-1, 1));
        ScrollView scroll = new ScrollView(this);
        scroll.setOverScrollMode(2);
        LinearLayout content = Views.vertical(this);
        content.setPadding(Views.dp(this, 10.0F), Views.dp(this, 8.0F), Views.dp(this, 10.0F), Views.dp(this, 8.0F));
        scroll.addView(content);
        panelBox.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1.0F));
        switch (openPanel) {
            case "server":
                panel = 0;
                break;
            case "audio":
                panel = 1;
                break;
            case "quality":
                panel = 2;
                break;
            default:
                break;
        }
        switch (panel) {
            case 0:
                {
                    // Server indexes and a display name are collected for each language key, in
                    // languageOptions order.
                    ArrayList<String[]> options = languageOptions();
                    LinkedHashMap<String, List<Integer>> byLanguage = new LinkedHashMap<>();
                    HashMap<String, String> names = new HashMap<>();
                    for (String[] option : options) {
                        List<Integer> indexes = byLanguage.get(option[0]);
                        if (indexes == null) {
                            String key = option[0];
                            indexes = new ArrayList<>();
                            byLanguage.put(key, indexes);
                        }
                        indexes.add(Integer.valueOf(Integer.parseInt(option[3])));
                        names.put(option[0], option[1]);
                    }
                    // A filter whose language has disappeared is dropped back to "All".
                    if (!serverLanguageFilter.isEmpty() && !byLanguage.containsKey(serverLanguageFilter)) {
                        serverLanguageFilter = "";
                    }
                    // Language chips only appear when more than one language is available.
                    if (byLanguage.size() > 1) {
                        HorizontalScrollView chipScroll = new HorizontalScrollView(this);
                        chipScroll.setHorizontalScrollBarEnabled(false);
                        LinearLayout chips = Views.horizontal(this);
                        chips.setPadding(Views.dp(this, 6.0F), Views.dp(this, 4.0F), Views.dp(this, 6.0F), Views.dp(this, 4.0F));
                        View all = Views.chip(this, "All " + servers.size(), serverLanguageFilter.isEmpty());
                        all.setOnClickListener(new PlayerClickListener(this, 5));
                        chips.addView(all, Views.margins(-2, Views.dp(this, 32.0F), 0, 0, Views.dp(this, 6.0F), 0));
                        for (Map.Entry<String, List<Integer>> entry : byLanguage.entrySet()) {
                            View chip = Views.chip(this,
                                    names.get(entry.getKey()) + " " + entry.getValue().size(),
                                    serverLanguageFilter.equals(entry.getKey()));
                            chip.setOnClickListener(new ArgClick(this, entry, 15));
                            chips.addView(chip, Views.margins(-2, Views.dp(this, 32.0F), 0, 0, Views.dp(this, 6.0F), 0));
                        }
                        chipScroll.addView(chips);
                        content.addView(chipScroll);
                    }
                    TextView note = Views.label(this, 12.0F, -7366999, App.regularFont);
                    note.setText("No ads \u00b7 plays right here".concat(searchingMore ? " \u00b7 finding more\u2026" : ""));
                    note.setPadding(Views.dp(this, 10.0F), Views.dp(this, 8.0F), Views.dp(this, 10.0F), Views.dp(this, 4.0F));
                    content.addView(note);
                    // "Auto" is offered only for streamed, non-live playback with more than one
                    // server.
                    if (servers.size() > 1 && download == null && !this.isLive) {
                        addOption(content, "Auto", "Best server for your connection", !serverChosenManually, false, new PlayerActivityTask(this, 8));
                    }
                    ArrayList<Integer> shown = new ArrayList<>();
                    if (serverLanguageFilter.isEmpty()) {
                        for (int i = 0; i < servers.size(); i++) {
                            shown.add(Integer.valueOf(i));
                        }
                    } else {
                        shown.addAll((Collection) byLanguage.get(serverLanguageFilter));
                    }
                    for (Integer index : shown) {
                        int position = index;
                        StreamInfo4 server = servers.get(position);
                        boolean current = position == serverIndex;
                        boolean failed = this.failedServers.contains(server.name);
                        int height;
                        // Unsupported servers show their first declared height; others show their
                        // best playable height.
                        if (isUnsupported(server)) {
                            ArrayList heights = server.heights;
                            if (heights.isEmpty()) {
                                height = 0;
                            } else {
                                height = (Integer) heights.get(0);
                            }
                        } else {
                            height = maxPlayableHeight(server);
                        }
                        ArrayList<String> languages = new ArrayList<>();
                        for (String[] track : (ArrayList<String[]>) server.audio) {
                            String key = languageKey(track[0], track[1]);
                            if (!key.isEmpty() && !key.equals("orig") && !languages.contains(LanguageCodes.displayName(key))) {
                                languages.add(LanguageCodes.displayName(key));
                            }
                        }
                        String summary;
                        // More than three languages are shortened, so five become "A, B +3".
                        if (languages.size() > 3) {
                            summary = languages.get(0) + ", " + languages.get(1) + " +" + (languages.size() - 2);
                        } else {
                            summary = TextUtils.join(", ", languages);
                        }
                        // A described server with no named language shows the original language
                        // name.
                        if (summary.isEmpty() && server.metaLoaded) {
                            summary = originalLanguageName();
                        }
                        boolean unsupported = isUnsupported(server);
                        // Unsupported wins over failed, which wins over the language and height
                        // summary.
                        String detail = unsupported ? "Doesn't play on this phone"
                                : failed ? "Didn't play"
                                : summary + (height > 0 ? (summary.isEmpty() ? "" : " \u00b7 ") + height + "p" : "");
                        String name = server.name;
                        boolean dimmed = failed || unsupported;
                        ViewGroup row = addOption(content, name, detail, current, dimmed, new ChannelSwitchTask(this, unsupported, server, position));
                        // Badges appear only on the current server, marked PLAYING, or on servers
                        // of 1080 and above, marked 4K or HD.
                        if (!current && height < 1080) {
                            continue;
                        }
                        TextView badge = Views.label(this, 10.0F, current ? -15002877 : -608196, App.boldFont);
                        badge.setText(current ? "PLAYING" : height >= 2160 ? "4K" : "HD");
                        badge.setBackground(current ? Views.rounded(Views.dp(this, 5.0F), -608196)
                                : Views.outlined(Views.dp(this, 5.0F), 0, Views.dp(this, 1.0F), -2131314628));
                        badge.setPadding(Views.dp(this, 6.0F), Views.dp(this, 2.0F), Views.dp(this, 6.0F), Views.dp(this, 2.0F));
                        row.addView(badge);
                    }
                    break;
                }
            case 1:
                {
                    addSectionHeader(content, "Audio");
                    ArrayList<String[]> options = languageOptions();
                    String language = currentAudioLanguage();
                    // Rows are grouped by language key, keeping the order from languageOptions.
                    LinkedHashMap<String, List<String[]>> byLanguage = new LinkedHashMap<>();
                    for (String[] option : options) {
                        List<String[]> entries = byLanguage.get(option[0]);
                        if (entries == null) {
                            String key = option[0];
                            entries = new ArrayList<>();
                            byLanguage.put(key, entries);
                        }
                        entries.add(option);
                    }
                    ArrayList<ItemData> tracks = audioTracks();
                    if (!byLanguage.isEmpty()) {
                        for (Map.Entry<String, List<String[]>> entry : byLanguage.entrySet()) {
                            int best = 0;
                            for (String[] option : entry.getValue()) {
                                best = Math.max(best, Integer.parseInt(option[2]));
                            }
                            int playable = 0;
                            int playableHeight = 0;
                            // Counts supported servers for the language and their best playable
                            // height.
                            for (String[] option : entry.getValue()) {
                                if (!isUnsupported(servers.get(Integer.parseInt(option[3])))) {
                                    playable++;
                                    playableHeight = Math.max(playableHeight, maxPlayableHeight(servers.get(Integer.parseInt(option[3]))));
                                }
                            }
                            // A language with no playable server is still listed, dimmed.
                            if (playable == 0) {
                                addOption(content, entry.getValue().get(0)[1],
                                        "Doesn't play on this phone", false, true, new AudioTrackTask(this, entry, 0));
                                continue;
                            }
                            // For example "up to 1080p · 3 servers"; the server count appears only
                            // when more than one server plays.
                            String detail = (playableHeight > 0 ? Concat.wrap(playableHeight, "up to ", "p") : "")
                                    + (playable > 1 ? (playableHeight > 0 ? " \u00b7 " : "") + playable + " servers" : "");
                            addOption(content, entry.getValue().get(0)[1], detail, language.equals(entry.getKey()),
                                    false, new AudioTrackTask(this, entry, 1));
                        }
                    } else if (tracks.size() > 1) {
                        for (ItemData track : tracks) {
                            addOption(content, audioTrackLabel(track), "", track.selected, false, new DeferredPlayback(this, track, 0));
                        }
                    } else {
                        TextView only = Views.paragraph(this, 13.0F, -7366999, App.regularFont);
                        only.setText(language.equals("orig") ? originalLanguageName() : LanguageCodes.displayName(language));
                        only.setPadding(Views.dp(this, 10.0F), Views.dp(this, 4.0F), Views.dp(this, 10.0F), Views.dp(this, 8.0F));
                        content.addView(only);
                    }
                    ArrayList<ItemData> matching = new ArrayList<>();
                    if (!byLanguage.isEmpty()) {
                        for (ItemData track : tracks) {
                            if (languageKey(track.label, track.language).equals(language)) {
                                matching.add(track);
                            }
                        }
                    }
                    // The Track section appears only when the current language has several tracks.
                    if (matching.size() > 1) {
                        addSectionHeader(content, "Track");
                        for (ItemData track : matching) {
                            addOption(content, audioTrackLabel(track), "", track.selected, false, new DeferredPlayback(this, track, 1));
                        }
                    }
                    addSectionHeader(content, "Subtitles");
                    StreamInfo4 server = servers.get(serverIndex);
                    addOption(content, "Off", "Hide subtitles", subtitleIndex < 0, false, new PlayerActivityTask(this, 6));
                    List subtitles = (List) server.subtitles;
                    if (subtitles.isEmpty()) {
                        TextView none = Views.paragraph(this, 13.0F, -7366999, App.regularFont);
                        none.setText("No subtitles on this server.");
                        none.setPadding(Views.dp(this, 10.0F), Views.dp(this, 6.0F), Views.dp(this, 10.0F), Views.dp(this, 8.0F));
                        content.addView(none);
                    }
                    for (int i = 0; i < subtitles.size(); i++) {
                        // A row shows "Loading…" while it is selected but its cues have not
                        // arrived.
                        boolean loading = i == subtitleIndex && loadedSubtitles == null;
                        addOption(content,
                                ((String[]) subtitles.get(i))[0].isEmpty() ? "Subtitle " + (i + 1)
                                : ((String[]) subtitles.get(i))[0], loading ? "Loading\u2026" : "", i == subtitleIndex, false,
                                new PlayerTask(this, i, 0));
                    }
                    break;
                }
            case 2:
                {
                    LinkedHashMap<Integer, Object[]> qualities = videoQualities(player);
                    // One quality or none shows a note instead of choices.
                    if (qualities.size() <= 1) {
                        TextView single = Views.paragraph(this, 13.0F, -7366999, App.regularFont);
                        single.setText("This server has one quality. Other servers may have more.");
                        single.setPadding(Views.dp(this, 10.0F), Views.dp(this, 12.0F), Views.dp(this, 10.0F), Views.dp(this, 12.0F));
                        content.addView(single);
                        break;
                    }
                    int height = currentHeight();
                    addOption(content, "Auto", height > 0 ? Concat.wrap(height, "Now ", "p") : "Adapts to your connection", selectedHeight < 0, false,
                            new PlayerActivityTask(this, 9));
                    for (Integer quality : qualities.keySet()) {
                        int value = quality;
                        addOption(content, value + "p",
                                value >= 2160 ? "4K Ultra HD"
                                : value >= 1080 ? "Full HD" : value >= 720 ? "HD" : "", selectedHeight == value, false,
                                new PlayerTask(this, value, 1));
                    }
                    break;
                }
            default:
                {
                    // Speed choices are hidden for live streams.
                    if (!this.isLive) {
                        addSectionHeader(content, "Speed");
                        FlowLayout speeds = new FlowLayout(this, Views.dp(this, 8.0F));
                        speeds.setPadding(Views.dp(this, 8.0F), 0, Views.dp(this, 8.0F), 0);
                        float[] values = {0.5F, 0.75F, 1.0F, 1.25F, 1.5F, 2.0F};
                        for (int i = 0; i < 6; i++) {
                            float speed = values[i];
                            String label;
                            if (speed == 1.0F) {
                                label = "Normal";
                            } else {
                                StringBuilder builder = new StringBuilder();
                                int whole = (int) speed;
                                // Whole speeds drop the decimal, so 2.0 shows as "2×" while 1.5
                                // shows as "1.5×".
                                label = Concat.finish(builder, speed == whole ? String.valueOf(whole) : String.valueOf(speed), "\u00d7");
                            }
                            View chip = Views.chip(this, label, playbackSpeed == speed);
                            chip.setOnClickListener(new SpeedClickListener(this, speed));
                            speeds.addView(chip, new ViewGroup.LayoutParams(-2, Views.dp(this, 34.0F)));
                        }
                        content.addView(speeds);
                    }
                    addSectionHeader(content, "Picture");
                    FlowLayout modes = new FlowLayout(this, Views.dp(this, 8.0F));
                    modes.setPadding(Views.dp(this, 8.0F), 0, Views.dp(this, 8.0F), Views.dp(this, 8.0F));
                    for (String[] mode : aspectModes) {
                        View chip = Views.chip(this, mode[1], aspectMode.equals(mode[0]));
                        chip.setOnClickListener(new ArgClick(this, mode, 16));
                        modes.addView(chip, new ViewGroup.LayoutParams(-2, Views.dp(this, 34.0F)));
                    }
                    content.addView(modes);
                    break;
                }
        }
    }

    public final String preferredAudioLanguage() {
        // A saved language wins.
        String saved = LibraryStore.prefs.getString("p_alang", "");
        if (!saved.isEmpty()) {
            return saved;
        }
        // When a server is saved but no language, an empty string lets savedServer accept that
        // server whatever it carries.
        if (!LibraryStore.prefs.getString("p_server", "").isEmpty()) {
            return "";
        }
        // Otherwise "hi" is chosen when any server offers it, and after that the original language
        // unless it is unknown.
        for (String[] option : languageOptions()) {
            if (option[0].equals("hi")) {
                return "hi";
            }
        }
        return !originalLanguageKey().equals("orig") ? originalLanguageKey() : "";
    }

    @Override
    public final void onBackPressed() {
        // Back closes an open panel before it can leave the player.
        if (!openPanel.isEmpty()) {
            closePanel();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        instanceCount++;
        // A non-empty "live" extra decides between live mode and title mode.
        String live = getIntent().getStringExtra("live");
        if (live == null) {
            live = "";
        }
        this.liveUrl = live;
        boolean empty = live.isEmpty();
        isLive = !empty;
        if (!empty) {
            String name = getIntent().getStringExtra("liveName");
            liveName = name != null ? name : "";
            getIntent().getStringExtra("liveLogo");
            title = liveName;
        } else {
            try {
                this.item = MediaItem.fromCache(new JSONObject(getIntent().getStringExtra("item")));
            } catch (Exception e) {
                // An item that cannot be parsed ends the activity at once.
                finish();
                return;
            }
            // Season and episode are at least 1.
            season = Math.max(1, getIntent().getIntExtra("season", 1));
            episode = Math.max(1, getIntent().getIntExtra("episode", 1));
            String downloadId = getIntent().getStringExtra("dl");
            if (downloadId == null) {
                downloadId = "";
            }
            boolean noDownload = downloadId.isEmpty();
            String playlist = null;
            DownloadItem match;
            if (noDownload) {
                match = null;
            } else {
                // A finished download is looked up by title, season and episode.
                match = DownloadIndex.findReady(this, this.item, season, episode);
            }
            download = match;
            // Without a finished match, the id from the intent can still point to an unfinished
            // download.
            if (match == null && !downloadId.isEmpty()) {
                DownloadItem partial = DownloadIndex.findById(this, downloadId);
                if (partial != null) {
                    // Build playlists that only cover segments already on disk, so an unfinished download can play.
                    if ("hls".equals(partial.type)) {
                        File directory = DownloadIndex.itemFile(this, partial);
                        File video = new File(directory, "v.m3u8");
                        File master = new File(directory, "master.m3u8");
                        File audio = new File(directory, "a.m3u8");
                        if (video.isFile()) {
                            try {
                                // Each playlist is trimmed to segments on disk, then the longer
                                // one is trimmed to the length of the shorter, so video and audio
                                // end at the same point.
                                double seconds = HlsFiles.trim(directory, video, new File(directory, "pv.m3u8"), Double.MAX_VALUE);
                                if (audio.isFile()) {
                                    double audioSeconds = HlsFiles.trim(directory, audio, new File(directory, "pa.m3u8"), Double.MAX_VALUE);
                                    if (audioSeconds < seconds) {
                                        seconds = HlsFiles.trim(directory, video, new File(directory, "pv.m3u8"), audioSeconds);
                                    } else {
                                        HlsFiles.trim(directory, audio, new File(directory, "pa.m3u8"), seconds);
                                    }
                                }
                                // At least 60 s must be available; NaN also fails this test, since
                                // the negated comparison is false for it.
                                if (!(seconds < 60.0)) {
                                    if (!master.isFile()) {
                                        playlist = "pv.m3u8";
                                    } else {
                                        // The master copy is rewritten to point at the partial
                                        // video and audio playlists and saved as pmaster.m3u8.
                                        String text = HlsFiles.read(master).replace("URI=\"a.m3u8\"", "URI=\"pa.m3u8\"")
                                                .replace("\nv.m3u8", "\npv.m3u8");
                                        try (FileOutputStream stream = new FileOutputStream(new File(directory,
                                                "pmaster.m3u8"))) {
                                            stream.write(text.getBytes(StandardCharsets.UTF_8));
                                        }
                                        playlist = "pmaster.m3u8";
                                    }
                                }
                            } catch (Exception ignored) {}
                        }
                    }
                }
                partialPlaylist = playlist;
                // The unfinished download is only used when a playlist was actually built.
                if (playlist != null) {
                    download = partial;
                }
            }
            StringBuilder builder;
            // Shows get " · S2 E5" appended to the name; movies get their year in parentheses when
            // it is known.
            if (this.item.isTv()) {
                builder = new StringBuilder();
                builder.append(this.item.title);
                builder.append(" \u00b7 S");
                builder.append(season);
                builder.append(" E");
                builder.append(episode);
            } else {
                builder = new StringBuilder();
                builder.append(this.item.title);
                builder.append(this.item.year > 0 ? " (" + this.item.year + ")" : "");
            }
            title = builder.toString();
        }
        audioManager = (AudioManager) getSystemService("audio");
        aspectMode = LibraryStore.prefs.getString("p_aspect", "fit");
        setRequestedOrientation(6);
        getWindow().addFlags(128);
        if (Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams attributes = getWindow().getAttributes();
            // From API 28 the window may draw into the display cutout area.
            CutoutMode.allowShortEdges(attributes);
            getWindow().setAttributes(attributes);
        }
        (root = new FrameLayout(this)).setBackgroundColor(-16777216);
        setContentView(root);
        // The loading screen must come before loadSources, which writes to the statusView it
        // creates.
        hideSystemBars();
        showLoadingScreen();
        loadSources();
    }

    @Override
    public final void onDestroy() {
        instanceCount = Math.max(0, instanceCount - 1);
        Context applicationContext = getApplicationContext();
        // Posted on the app handler with the application context, so the task still runs two
        // minutes after this activity is gone.
        App.mainHandler.postDelayed(new ContextTask(applicationContext, 0), 120000L);
        stopSearch();
        activeFoundSource = null;
        // History is saved before the player is released, because saveHistory reads it.
        saveHistory(false);
        View rootView = this.root;
        if (rootView != null) {
            rootView.removeCallbacks(tickTask);
            this.root.removeCallbacks(this.searchTimeout);
            this.root.removeCallbacks(startTimeout);
            this.root.removeCallbacks(hlsStallCheck);
            this.root.removeCallbacks(hideControlsTask);
        }
        // One playback summary per session, for streamed titles only.
        if (!summarySent && !isLive && download == null) {
            if (playRequestedAt != 0L && this.item != null) {
                summarySent = true;
                try {
                    JSONObject summary = new JSONObject();
                    // s and j are the time to first frame from creation and from the play request,
                    // or -1 if no frame came.
                    summary.put("s", firstFrameAt > 0L ? firstFrameAt - createdAt : -1L);
                    summary.put("j", firstFrameAt > 0L ? firstFrameAt - playRequestedAt : -1L);
                    summary.put("st", stallCount);
                    // A stall still in progress is added up to now.
                    summary.put("sm", stallTotalMs + (stallStartedAt > 0L ? System.currentTimeMillis() - stallStartedAt : 0L));
                    summary.put("w", watchedMs / 1000L);
                    summary.put("q", qualitySwitches);
                    summary.put("f", failoverCount);
                    summary.put("h", maxHeight);
                    String network = SpeedProber.networkKey(this);
                    summary.put("n", network.startsWith("cell") ? "cell" : network);
                    summary.put("sv", !servers.isEmpty() && serverIndex < servers.size() ? servers.get(serverIndex).name : "");
                    summary.put("ht", currentHeight());
                    summary.put("a", selectedHeight < 0 ? 1 : 0);
                    // 3 means a manual pick, 1 a race, 2 a probe, 0 anything else.
                    summary.put("r", serverChosenManually ? 3 : speedRace != null ? 1 : !probedServer.isEmpty() ? 2 : 0);
                    summary.put("e", isErrorShown() ? 1 : 0);
                    Context appContext = getApplicationContext();
                    App.slowExecutor.execute(new ReportTask(appContext, summary, 2));
                    Log.i("CMSpeed", "play summary " + summary);
                } catch (Exception ignored) {}
            }
        }
        WatchProgressTracker listener = playerListener;
        // The listener is detached before the player is released.
        if (listener != null) {
            listener.reportBandwidth();
        }
        releaseProbe();
        ExoPlayer exo = player;
        if (exo != null) {
            exo.release();
            player = null;
        }
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Progress is saved before the activity is rebuilt with the new intent.
        saveHistory(false);
        setIntent(intent);
        recreate();
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Progress is saved on every pause, including going to picture-in-picture.
        saveHistory(false);
    }

    @Override
    public final void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, configuration);
        this.inPictureInPicture = isInPictureInPictureMode;
        // Closing the PiP window while stopped ends playback.
        if (!isInPictureInPictureMode && stopped) {
            ExoPlayer exo = player;
            if (exo != null) {
                exo.setPlayWhenReady(false);
            }
            finish();
            return;
        }
        View overlay = controlsOverlay;
        if (overlay != null) {
            // In picture-in-picture the controls are hidden and any open panel is closed.
            overlay.setVisibility(isInPictureInPictureMode ? 8 : 0);
        }
        if (isInPictureInPictureMode) {
            openPanel = "";
            renderPanel();
        } else {
            updateControls();
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        stopped = false;
    }

    @Override
    public final void onStop() {
        super.onStop();
        stopped = true;
        ExoPlayer exo = player;
        // Playback stops when the activity is no longer visible, except in picture-in-picture;
        // playWhenReady is cleared so a later restart stays paused.
        if (exo != null && !inPictureInPicture) {
            playWhenReady = false;
            exo.setPlayWhenReady(false);
        }
    }

    @Override
    public final void onUserLeaveHint() {
        super.onUserLeaveHint();
        Player basePlayer = player;
        // The activity goes into picture-in-picture on leaving only while playing.
        if (basePlayer != null && basePlayer.isPlaying()) {
            enterPictureInPicture();
        }
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Bars are hidden again each time the window regains focus.
        if (hasFocus) {
            hideSystemBars();
        }
    }

    // Stops the probe player, drops its listener and task, and resets probeIndex to -1.
    public final void releaseProbe() {
        View rootView = this.root;
        if (rootView != null) {
            rootView.removeCallbacks(probeTask);
        }
        ExoPlayer probe = this.probePlayer;
        if (probe != null) {
            probe.release();
            this.probePlayer = null;
        }
        probeListener = null;
        probeIndex = -1;
    }

    public final void enterPictureInPicture() {
        if (Build.VERSION.SDK_INT >= 26) {
            ExoPlayer exo = player;
            if (exo != null) {
                try {
                    VideoSize videoSize = exo.getVideoSize();
                    Rational rational;
                    // Falls back to 16:9 when the video size is not known yet.
                    if (videoSize.width > 0 && videoSize.height > 0) {
                        rational = new Rational(videoSize.width, videoSize.height);
                    } else {
                        rational = new Rational(16, 9);
                    }
                    // Android only accepts aspect ratios between 0.42 and 2.39 here.
                    float ratio = rational.floatValue();
                    // A 2.76 ratio is capped at 239/100; one below 0.42 becomes 42/100.
                    Rational capped = ratio > 2.39F ? new Rational(239, 100) : rational;
                    Rational aspect = ratio < 0.42F ? new Rational(42, 100) : capped;
                    PipCompat.noop();
                    PipCompat.enterPip(this, PipCompat.newPipParamsBuilder().setAspectRatio(aspect).build());
                } catch (Exception ignored) {}
            }
        }
    }

    public final boolean isErrorShown() {
        View overlay = errorOverlay;
        // Only a visible overlay counts; it is null before setupPlayer.
        return overlay != null && overlay.getVisibility() == 0;
    }

    // Marks the current server as failed and moves on, preferring the same audio language, then the fallback one.
    public final boolean tryNextServer() {
        if (servers.isEmpty()) {
            return false;
        }
        // The failover is counted even when no other server is found.
        failoverCount++;
        String language = currentAudioLanguage();
        StreamInfo4 server = servers.get(serverIndex);
        boolean found = server.found;
        HashSet<String> failed = this.failedServers;
        // A found source failing for the first time is reported, and its cached entry is removed
        // when it holds this URL.
        if (found && server.source != null && !failed.contains(server.name)) {
            RankUtils.recordAttempt(this, (String) server.source.name, false, 0L);
            JSONObject cached = FindCache.lookup(this, contentKey());
            if (cached != null && ((String) server.source.url).equals(cached.optString("s"))) {
                String key = contentKey();
                synchronized (FindCache.class) {
                    JSONObject all = FindCache.load(this);
                    all.remove(key);
                    FindCache.save(this, all);
                }
            }
        }
        // The failed server is marked by name.
        failed.add(server.name);
        int next = -1;
        boolean sameLanguage = false;
        // Search order: the same language first, then the fallback language, then any usable
        // server.
        for (String[] option : languageOptions()) {
            int index = Integer.parseInt(option[3]);
            if (option[0].equals(language) && index != serverIndex && !failed.contains(servers.get(index).name) && !isUnsupported(servers.get(index))) {
                next = index;
                sameLanguage = true;
                break;
            }
        }
        if (next < 0 && !this.fallbackLanguage.isEmpty() && !this.fallbackLanguage.equals(language)) {
            for (String[] option : languageOptions()) {
                int index = Integer.parseInt(option[3]);
                if (option[0].equals(this.fallbackLanguage) && index != serverIndex && !failed.contains(servers.get(index).name)
                        && !isUnsupported(servers.get(index))) {
                    next = index;
                    break;
                }
            }
        }
        if (next < 0) {
            for (int i = 0; i < servers.size(); i++) {
                if (i != serverIndex && !failed.contains(servers.get(i).name) && !isUnsupported(servers.get(i))) {
                    next = i;
                    break;
                }
            }
        }
        if (next < 0) {
            return false;
        }
        boolean unsupported = unsupportedServers.contains(server.name);
        if (sameLanguage) {
            audioLanguage = language;
        } else {
            // Without a same-language match, the fallback language is chosen when there is one,
            // otherwise the preference is cleared.
            audioLanguage = next >= 0 && !this.fallbackLanguage.isEmpty() ? this.fallbackLanguage : "";
        }
        // An unsupported server that leads to a change of language says which language cannot
        // play; otherwise the next server's name is shown.
        if (unsupported && !sameLanguage) {
            showUnsupported(language.equals("orig") ? originalLanguageName() : LanguageCodes.displayName(language));
        } else {
            showToast("Trying " + servers.get(next).name + "\u2026");
        }
        switchServer(next, false);
        return true;
    }

    public final String contentKey() {
        StringBuilder builder;
        int last;
        if (item.isTv()) {
            // Produces "tv:42:2:5" for season 2 episode 5 of title 42, or "movie:42".
            builder = new StringBuilder("tv:");
            builder.append(item.id);
            builder.append(":");
            builder.append(season);
            builder.append(":");
            last = this.episode;
        } else {
            builder = new StringBuilder("movie:");
            last = item.id;
        }
        return builder.append(last).toString();
    }

    public final void hideSystemBars() {
        // API 30 and up uses the insets controller; older versions use the system UI flags.
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsHelper.disableFitSystemWindows(getWindow());
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.systemBars());
                WindowInsetsHelper.setSwipeTransientBars(controller);
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(5894);
        }
    }

    public final StreamInfo4 currentSource() {
        return servers.get(serverIndex);
    }

    public final int indexOfServer(String name) {
        // Returns the first server with that name, or -1.
        for (int i = 0; i < servers.size(); i++) {
            if (servers.get(i).name.equals(name)) {
                return i;
            }
        }
        return -1;
    }

    // Rows of {language key, display name, height, server index}, grouped by language.
    public final ArrayList<String[]> languageOptions() {
        LinkedHashMap byLanguage = new LinkedHashMap<>();
        for (int i = 0; i < servers.size(); i++) {
            StreamInfo4 server = servers.get(i);
            // Only servers with loaded metadata are listed.
            if (server.metaLoaded) {
                ArrayList heights = server.heights;
                int height = heights.isEmpty() ? 0 : ((Integer) heights.get(0)).intValue();
                ArrayList<String> languages = new ArrayList<>();
                ArrayList audio = server.audio;
                if (audio.isEmpty()) {
                    // A server with no audio rows is filed under the original language.
                    languages.add(originalLanguageKey());
                } else {
                    for (String[] track : (ArrayList<String[]>) audio) {
                        languages.add(languageKey(track[0], track[1]));
                    }
                }
                for (String language : languages) {
                    List entries = (List) byLanguage.get(language);
                    if (entries == null) {
                        entries = new ArrayList<>();
                        byLanguage.put(language, entries);
                    }
                    boolean listed = false;
                    // A server appears once per language, even if several of its tracks map to the
                    // same key.
                    for (int[] entry : (List<int[]>) entries) {
                        if (entry[1] == i) {
                            listed = true;
                        }
                    }
                    if (!listed) {
                        // Rows hold {height, index, unsupported}; the unsupported flag is not
                        // copied into the returned rows.
                        entries.add(new int[]{height, i, isUnsupported(server) ? 1 : 0});
                    }
                }
            }
        }
        ArrayList groups = new ArrayList<>(byLanguage.entrySet());
        for (Map.Entry group : (ArrayList<Map.Entry>) groups) {
            // Within each language, rows are sorted with MultiTypeComparator; languages are then ordered by
            // SortComparator.
            Collections.sort((List) group.getValue(), new app.sort.MultiTypeComparator(29));
        }
        Collections.sort(groups, new SortComparator(0));
        ArrayList<String[]> options = new ArrayList<>();
        for (Map.Entry group : (ArrayList<Map.Entry>) groups) {
            for (int[] entry : (List<int[]>) group.getValue()) {
                // For example, server 0 with Hindi and English audio at 1080 and server 1 without
                // audio give rows for hi, en and orig.
                options.add(new String[]{(String) group.getKey(),
                        ((String) group.getKey()).equals("orig") ? originalLanguageName() : LanguageCodes.displayName((String) group.getKey()),
                        String.valueOf(entry[0]), String.valueOf(entry[1])});
            }
        }
        return options;
    }

    public final void refreshSources() {
        // A failed com.bumptech.glide.e_2.q check shows the connection error with a retry.
        if (!com.bumptech.glide.e_2.q(this)) {
            showFatalError("Can't reach the server", "Check your connection and try again.", true);
            return;
        }
        App.runOnWorker(this, new PlayerCallback(this, 3), new PlayerCallback(this, 4));
    }
}
