/*
 * Acts on the download sheet in one of two modes: mode 0 starts its search, and any other mode
 * queues every episode in the sheet for download. Queuing first saves the chosen language and
 * quality as defaults. It then writes one DownloadRecord per episode inside a lock on
 * DownloadIndex.class, where it reloads the index, finds or creates the record, rewrites it and
 * saves. After each episode it notifies listeners and starts DlService. It finishes by dismissing
 * the sheet, showing a toast, asking once for the notification permission and running the sheet's
 * onDownload callback.
 */
package app.core;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.util.List;

import storage.LibraryStore;
import online.bravoza.app.DlService;

import org.json.JSONArray;

/** Click handler for the download sheet's buttons. */
public final class DownloadClickListener implements View.OnClickListener {
    public final int mode;
    public final DownloadSheet sheet;
    public DownloadClickListener(DownloadSheet sheet, int mode) { this.mode = mode; this.sheet = sheet; }
    @Override
    public final void onClick(View view) {
        DownloadSheet s = sheet;
        switch (mode) {
            case 0 -> s.startSearch();
            default -> {
                // Quality is saved only when positive, so a selection of 0 leaves the earlier
                // stored value in place.
                LibraryStore.putPref("dl_lang", s.selected.title);
                if (s.configuredQuality > 0) {
                    LibraryStore.putPref("dl_q", String.valueOf(s.configuredQuality));
                }
                // The server name is recorded only for a single-episode download; with several
                // episodes every record gets an empty server.
                String server = s.episodes.size() == 1 ? s.selected.source.name : "";
                for (EpisodeRef ep : (List<EpisodeRef>) s.episodes) {
                    Activity activity = s.activity;
                    String lang = s.selected.title;
                    String subtitle = s.selected.subtitle;
                    int episode = ep.episode;
                    // Reloading inside the lock before editing keeps changes saved elsewhere under
                    // the same class lock from being overwritten by the save below.
                    synchronized (DownloadIndex.class) {
                        DownloadIndex.loadIndex(activity);
                        String key = DownloadIndex.itemKey(s.item.mediaType, s.item.id, ep.season, episode);
                        DownloadItem record = DownloadIndex.findById(activity, key);
                        // A record in state 4 is left untouched, and continue also skips the
                        // notify and service start for that episode.
                        if (record != null && record.state == 4) {
                            continue;
                        }
                        // New records get their key and creation time once; the fields below are
                        // rewritten for new and existing records alike.
                        if (record == null) {
                            record = new DownloadItem();
                            record.itemId = key;
                            record.createdAt = System.currentTimeMillis();
                            DownloadIndex.items.add(record);
                        } else if (!record.language.equals(lang) || record.height != s.configuredQuality) {
                            // Language or quality changed: delete the old file and reset the record
                            File file = DownloadIndex.itemFile(activity, record);
                            CacheCleaner.deleteRecursive(file);
                            // Only a language or quality change clears url, parts and byte counts;
                            // otherwise they are kept and the record keeps what it already has.
                            record.sourceUrl = "";
                            record.parts = new JSONArray();
                            record.segmentsDone = 0;
                            record.bytesDone = 0L;
                            record.totalBytes = 0L;
                        }
                        record.kind = s.item.mediaType;
                        record.tmdbId = s.item.id;
                        // Non-series items store season 0 and episode 0 in the record.
                        record.season = s.item.isTv() ? ep.season : 0;
                        if (!s.item.isTv()) {
                            episode = 0;
                        }
                        record.episode = episode;
                        record.title = s.item.title;
                        record.episodeLabel = ep.label;
                        record.posterUrl = s.item.posterPath;
                        record.itemJson = s.item.toJson().toString();
                        // Null language and subtitle are stored as empty strings, so record.language
                        // is never null for records written here.
                        if (lang == null) {
                            lang = "";
                        }
                        record.language = lang;
                        if (subtitle == null) {
                            subtitle = "";
                        }
                        record.languageLabel = subtitle;
                        record.height = s.configuredQuality;
                        record.server = server == null ? "" : server;
                        record.hasSubs = s.hasSubtitles;
                        // State 0 with the error cleared puts the record back in the queue,
                        // whether it is new, reset or kept.
                        record.state = 0;
                        record.error = "";
                        DownloadIndex.saveIndex(activity);
                    }
                    // Runs once per queued episode, outside the lock, so a batch of three notifies
                    // and starts the service three times.
                    DownloadIndex.scheduleNotify();
                    DlService.launch(activity);
                }
                s.dialog.dismiss();
                // Example: three episodes show "3 episodes added to Downloads"; one shows the
                // progress hint.
                Toast.makeText(s.activity, s.episodes.size() > 1
                        ? s.episodes.size() + " episodes added to Downloads"
                        : "Downloading… see Downloads for progress", Toast.LENGTH_SHORT).show();
                // From API 33 POST_NOTIFICATIONS is a runtime permission. The dl_asked_note flag
                // is written before asking, so the request, with code 7, is made at most once even
                // if it is denied.
                if (Build.VERSION.SDK_INT >= 33
                        && s.activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                                != PackageManager.PERMISSION_GRANTED
                        && !"1".equals(LibraryStore.prefs.getString("dl_asked_note", ""))) {
                    LibraryStore.putPref("dl_asked_note", "1");
                    s.activity.requestPermissions(
                            new String[]{Manifest.permission.POST_NOTIFICATIONS}, 7);
                }
                if (s.onDownload != null) s.onDownload.run();
            }
        }
    }
}
