/*
 * Receives the result of a server lookup for the download sheet. A SelectionState with an empty
 * url is the success case: its source items are grouped by audio language into PlaybackSource
 * entries, sorted, and one entry is preselected before the sheet renders its options. A null
 * result or a non-empty url goes to showError instead, with url as the message key. As a
 * JsonFilter it also receives progress objects, and when a total is known it posts a
 * ServerCheckTask to the main handler.
 */
package app.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;

import online.bravoza.app.App;

import org.json.JSONObject;

import okhttp3.OkHttpClient;
import storage.LibraryStore;
import app.sort.MultiTypeComparator;
import app.updater.ViewFactory;

public final class TrackLanguageCallback implements ErrorCallback, JsonFilter {
    public final DownloadSheet owner;

    public TrackLanguageCallback(DownloadSheet owner) {
        this.owner = owner;
    }

    @Override
    public void onError(Object result, Exception error) {
        SelectionState r = (SelectionState) result;
        DownloadSheet owner = this.owner;
        // While owner.checking is set the result is dropped, and serverInfo and sources are left
        // unchanged.
        if (owner.checking) {
            return;
        }
        owner.searchResult = r;
        if (r != null && r.url.isEmpty()) {
            OkHttpClient client = DownloadUtils.httpClient;
            // Group the sources by audio language, keeping the highest tier source of each.
            LinkedHashMap<String, PlaybackSource> langs = new LinkedHashMap<String, PlaybackSource>();
            for (SourceConfig f : (ArrayList<SourceConfig>) r.items) {
                // A source is added under every language it carries, so one SourceConfig can sit
                // in several groups.
                for (String tag : (ArrayList<String>) DownloadUtils.audioLanguages(f, r.name)) {
                    PlaybackSource g = langs.get(tag);
                    if (g == null) {
                        g = new PlaybackSource();
                        g.title = tag;
                        g.subtitle = "orig".equals(tag)
                                ? ((r.name == null || r.name.isEmpty()) ? "Original" : ViewFactory.originalLabel(r.name))
                                : LanguageCodes.displayName(tag);
                        langs.put(tag, g);
                    }
                    g.segments.add(f);
                    // On equal height tiers the first source seen is kept; only a strictly higher
                    // tier replaces it.
                    if (g.source == null || SpeedProber.heightTier(f.maxBitrate())
                            > SpeedProber.heightTier(g.source.maxBitrate())) {
                        g.source = f;
                    }
                }
            }
            owner.sources = new ArrayList(langs.values());
            Collections.sort(owner.sources, new MultiTypeComparator(18));
            if (owner.sources.isEmpty()) {
                owner.showError("unavailable", "");
            } else {
                // The language saved under "dl_lang" is preselected if an entry has that title;
                // map keys are unique, so at most one matches. Otherwise the first entry after
                // sorting is used.
                String lastLang = LibraryStore.prefs.getString("dl_lang", "");
                owner.selected = null;
                for (PlaybackSource src : (ArrayList<PlaybackSource>) owner.sources) {
                    if (src.title.equals(lastLang)) {
                        owner.selected = src;
                    }
                }
                if (owner.selected == null) {
                    owner.selected = (PlaybackSource) owner.sources.get(0);
                }
                owner.renderOptions();
            }
        } else {
            owner.showError(
                    r == null ? "offline" : r.url, r != null ? r.imagePath : "");
        }
    }

    @Override
    public boolean accept(JSONObject obj) {
        DownloadSheet owner = this.owner;
        if (obj != null) {
            // "checked" is preferred, then "done", then 0. Nothing is posted when total is 0 or
            // missing.
            int done = obj.optInt("checked", obj.optInt("done", 0));
            int total = obj.optInt("total", 0);
            if (total > 0) {
                App.mainHandler.post(new ServerCheckTask(done, total, 3, owner));
            }
        }
        return !owner.checking;
    }
}
