/*
 * One click listener for several screens; the kind picks what a tap does with the owner and the
 * payload. 0: a cast card on the detail screen opens that person. 1: a season chip on the detail
 * screen selects the season and loads its episodes. 2: a language tab of the download sheet. 3:
 * "Delete all downloads" asks, then deletes. 4: a series card on the downloads screen opens or
 * closes. 6: a provider chip of the home feed's Biggest hits row. 10: a card of a results grid opens
 * its detail. 12: a live TV group or language chip. 17: a trending chip selects its route.
 */
package app.core;

import android.content.Intent;
import android.support.v4.media.session.b_2;
import android.view.View;

import java.util.Map;

import online.bravoza.app.DetailActivity;
import online.bravoza.app.DownloadsActivity;
import online.bravoza.app.PersonActivity;
import online.bravoza.app.TrendingActivity;

public final class ActionClickListener2 implements View.OnClickListener {
    public final Object owner;
    public final Object payload;
    public final int kind;

    public ActionClickListener2(Object owner, Object payload, int kind) {
        this.owner = owner;
        this.payload = payload;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0: {
                DetailActivity detail = (DetailActivity) this.owner;
                ServerInfo cast = (ServerInfo) this.payload;
                detail.startActivity(new Intent(detail, PersonActivity.class).putExtra("id", cast.id).putExtra("name", cast.name));
                return;
            }
            case 1: {
                DetailActivity detail = (DetailActivity) this.owner;
                detail.season = ((CountedLabel) this.payload).count;
                detail.buildSeasonTabs();
                detail.loadEpisodes();
                return;
            }
            case 2: {
                // A language tab of the download sheet.
                DownloadSheet sheet = (DownloadSheet) this.owner;
                sheet.selected = (PlaybackSource) this.payload;
                sheet.renderOptions();
                return;
            }
            case 3: {
                DownloadsActivity downloads = (DownloadsActivity) this.owner;
                com.bumptech.glide.f_2.p(downloads, "Downloads", "Delete all downloads?",
                        "Everything you downloaded is removed from this phone.", true,
                        new com.bumptech.glide.manager.g_2("Delete all", true, new app.dispatch.TaskDispatcher(downloads, 8)),
                        new com.bumptech.glide.manager.g_2("Keep", false, null)).show();
                return;
            }
            case 4: {
                // A series card on the downloads screen opens or closes.
                DownloadsActivity downloads = (DownloadsActivity) this.owner;
                if (!downloads.expandedKeys.remove(this.payload)) downloads.expandedKeys.add(this.payload);
                downloads.rebuildContent();
                return;
            }
            case 6: {
                // A provider chip of the Biggest hits row selects that provider and loads its hits.
                HomeFeed feed = ((BiggestHitsSection) this.owner).state;
                feed.providerId = ((String[]) this.payload)[0];
                feed.loadDetails(feed.providerId);
                return;
            }
            case 10:
                b_2.u(((ResultsAdapter) this.owner).activity, (MediaItem) this.payload);
                return;
            case 12:
                // A group or language chip of the live TV tab hands its key to the chip callback.
                ((ChannelListCallback) this.owner).onError(((Map.Entry) this.payload).getKey(), null);
                return;
            case 17: {
                TrendingActivity trending = (TrendingActivity) this.owner;
                trending.selectedTab = ((String[]) this.payload)[0];
                trending.buildTabs();
                return;
            }
        }
    }
}
