/*
 * Plays finished downloads in PlayerActivity without a network. Each test writes a real video file
 * with ffmpeg, registers it in the static DownloadIndex, and starts the player with the download's
 * id in the "dl" extra. From there it drives controls, panels, error handling and the next episode
 * through the activity's fields and its playbackWatcher listener. It also checks the static
 * helpers that snap heights and format times. The tests need an ffmpeg binary on the path.
 */
package online.bravoza.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.common.PlaybackException;

import app.core.DownloadIndex;
import app.core.DownloadItem;
import app.core.MediaItem;
import app.core.PlayerCallback;
import app.core.SourceInfo;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    // The download list is static, so an earlier test's entries (in another files directory)
    // must not shadow this test's.
    @Before
    public void clearDownloads() {
        DownloadIndex.items.clear();
    }

    private static MediaItem title(String type) {
        // Id 42 ties the title to the downloads built below, which also use tmdbId 42.
        MediaItem item = new MediaItem();
        item.id = 42;
        item.mediaType = type;
        item.title = "Test Title";
        item.year = 2020;
        return item;
    }

    // A finished download on disk, as the download service leaves it.
    private static DownloadItem download(Application app, String type, int season, int episode) throws Exception {
        DownloadIndex.loadIndex(app);
        DownloadItem d = new DownloadItem();
        d.kind = type;
        d.tmdbId = 42;
        d.season = season;
        d.episode = episode;
        // itemKey builds the same id that the player is later given through the dl extra.
        d.itemId = DownloadIndex.itemKey(type, 42, season, episode);
        // State 4 marks the download as finished.
        d.state = 4;
        d.type = "mp4";
        d.sourceUrl = "v.mp4";
        d.height = 720;
        File dir = DownloadIndex.itemFile(app, d);
        dir.mkdirs();
        // One second of test pattern, made with ffmpeg as the stand-ins make their media.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i",
                "testsrc=size=320x180:rate=24", "-t", "1", "-pix_fmt", "yuv420p", "-c:v", "libx264", "-preset", "ultrafast",
                new File(dir, d.sourceUrl).getPath()).inheritIO().start();
        // A non-zero exit fails the test here. If ffmpeg is not on the path, start() throws
        // instead.
        assertEquals(0, ffmpeg.waitFor());
        DownloadIndex.items.add(d);
        return d;
    }

    private static PlayerActivity start(Intent intent) {
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        // One second of main-looper time lets posted setup work run before the test reads player
        // state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    private static PlayerActivity startOffline(Application app, DownloadItem d, MediaItem item) {
        // The dl extra names the download to play; season and episode are 0 for a movie.
        return start(new Intent(app, PlayerActivity.class).putExtra("item", item.toJson().toString())
                .putExtra("season", d.season).putExtra("episode", d.episode).putExtra("dl", d.itemId));
    }

    private static TextView findText(View view, String text) {
        // Exact string match; the first hit in depth-first order is returned.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View clickable(View view) {
        // Walks up to the first ancestor with a click listener, so the play icon's button can be
        // clicked.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        return view;
    }

    @Test
    public void offlinePlayBuildsTheDownloadedServerAndPlaysTheLocalFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DownloadItem d = download(app, "movie", 0, 0);
        PlayerActivity a = startOffline(app, d, title("movie"));
        assertEquals("Test Title (2020)", a.title);
        // Offline play offers a single server built from the download, named Downloaded, and
        // leaves no loading screen.
        assertEquals(1, a.servers.size());
        assertEquals("Downloaded", a.servers.get(0).name);
        assertEquals("mp4", a.servers.get(0).type);
        assertNotNull(a.player);
        assertNull(a.loadingScreen);
        File file = new File(DownloadIndex.itemFile(app, d), "v.mp4");
        assertEquals(Uri.fromFile(file), a.player.getCurrentMediaItem().localConfiguration.uri);
        assertEquals("Downloaded", a.serverButton.getText().toString());
        // 8 is View.GONE, because a movie has no next episode.
        assertEquals(8, a.nextButton.getVisibility());
    }

    @Test
    public void controlsPauseOpenPanelsAndSetSpeed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PlayerActivity a = startOffline(app, download(app, "movie", 0, 0), title("movie"));
        boolean playing = a.player.getPlayWhenReady();
        clickable(a.playPauseIcon).performClick();
        assertEquals(!playing, a.player.getPlayWhenReady());
        // The activity's playWhenReady field mirrors the player's flag after the toggle.
        assertEquals(a.player.getPlayWhenReady(), a.playWhenReady);

        a.qualityButton.performClick();
        assertEquals("quality", a.openPanel);
        assertEquals(View.VISIBLE, a.settingsScrim.getVisibility());
        assertNotNull(findText(a.panelBox, "This server has one quality. Other servers may have more."));
        a.onBackPressed();
        // Back closes an open panel first and resets openPanel to an empty string.
        assertEquals("", a.openPanel);
        assertEquals(View.GONE, a.settingsScrim.getVisibility());

        a.audioButton.performClick();
        assertNotNull(findText(a.panelBox, "No subtitles on this server."));
        // A second press of the same button closes its panel.
        a.audioButton.performClick();
        assertEquals("", a.openPanel);

        a.togglePanel("settings");
        findText(a.panelBox, "1.5\u00d7").performClick();
        assertEquals(1.5F, a.playbackSpeed, 0.0F);
        assertEquals(1.5F, a.player.getPlaybackParameters().speed, 0.0F);
        findText(a.panelBox, "Zoom").performClick();
        assertEquals("zoom", a.aspectMode);
    }

    @Test
    public void playbackErrorsRetryThenShowTheOverlayAndRetryClearsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PlayerActivity a = startOffline(app, download(app, "movie", 0, 0), title("movie"));
        PlaybackException network = new PlaybackException("down", null, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED);
        // Two network errors stay hidden. The overlay appears on the third, and the server is
        // added to failedServers.
        a.playbackWatcher.onPlayerError(network);
        a.playbackWatcher.onPlayerError(network);
        assertFalse(a.isErrorShown());
        a.playbackWatcher.onPlayerError(network);
        assertTrue(a.isErrorShown());
        assertNotNull(findText(a.errorOverlay, "Can't reach this server."));
        assertTrue(a.failedServers.contains("Downloaded"));

        // Retry hides the overlay and empties failedServers.
        findText(a.errorOverlay, "Retry").performClick();
        assertFalse(a.isErrorShown());
        assertTrue(a.failedServers.isEmpty());

        // A malformed container gets its own message, different from the network one.
        a.playbackWatcher.onPlayerError(new PlaybackException("bad", null, PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED));
        assertNotNull(findText(a.errorOverlay, "This stream could not be loaded."));
    }

    @Test
    public void serverErrorCodesShowTheirFatalPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PlayerActivity a = startOffline(app, download(app, "movie", 0, 0), title("movie"));
        SourceInfo source = new SourceInfo();
        source.path = "invalid_token";
        // A SourceInfo path of invalid_token passed to onError releases the player and shows a
        // final page that offers Back but no retry.
        new PlayerCallback(a, 0).onError(new Object[]{source, null}, null);
        assertNull(a.player);
        assertNotNull(findText(a.root, "Session expired"));
        assertNotNull(findText(a.root, "Go back and press play again."));
        assertNull(findText(a.root, "Try again"));
        assertNotNull(findText(a.root, "Back"));
    }

    @Test
    public void nextEpisodeComesFromDownloadsAndRestartsWithIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DownloadItem first = download(app, "tv", 1, 1);
        DownloadItem second = download(app, "tv", 1, 2);
        // Season 2 episode 1 is also downloaded, yet the next episode must be season 1 episode 2.
        download(app, "tv", 2, 1);
        PlayerActivity a = startOffline(app, first, title("tv"));
        assertEquals("Test Title \u00b7 S1 E1", a.title);
        assertArrayEquals(new int[]{1, 2}, a.nextEpisode);
        assertEquals(View.VISIBLE, a.nextButton.getVisibility());

        // 4 is Player.STATE_ENDED in Media3, and the end of playback starts a 5 s countdown to the
        // next episode.
        a.playbackWatcher.onPlaybackStateChanged(4);
        assertEquals("Next episode in 5 s", a.toastView.getText().toString());

        // The next button replaces the activity's intent with the next episode's season, episode
        // and download id.
        a.nextButton.performClick();
        Intent next = a.getIntent();
        assertEquals(1, next.getIntExtra("season", 0));
        assertEquals(2, next.getIntExtra("episode", 0));
        assertEquals(second.itemId, next.getStringExtra("dl"));
    }

    @Test
    public void heightsSnapToStandardLabels() {
        // 1920 by 800 snaps to 1080, and a height of 700 with width 0 snaps to 720. A height of
        // 720 is tier 2, while 719 drops to tier 1.
        assertEquals(1080, PlayerActivity.standardHeight(1920, 800));
        assertEquals(720, PlayerActivity.standardHeight(0, 700));
        assertEquals(2, PlayerActivity.qualityTier(720));
        assertEquals(1, PlayerActivity.qualityTier(719));
        // 3725000 ms is 3725 s, or 1 h 2 min 5 s, so the result is 1:02:05. A negative time shows
        // as 0:00.
        assertEquals("1:02:05", PlayerActivity.formatTime(3725000L));
        assertEquals("0:00", PlayerActivity.formatTime(-5L));
    }
}
