/*
 * Provides the comparison rules for the app's sortable objects in one Comparator class, chosen by
 * the int kind fixed at construction. Each branch casts both arguments to the type that rule
 * expects, so the list being sorted must match the kind. Kinds 9 and 12 build new instances of
 * this class (kinds 11 and 12) to pick list maxima before comparing. Several rules delegate to
 * helpers such as DownloadUtils, LiveChannels, PlayerActivity and the ordering builders. Those
 * helpers supply the tiers, ranks and chained results.
 */
package app.sort;

import app.player.ui.MediaEntry;

import app.config.AppConstants;

import app.selection.SearchResult;
import app.selection.Job;
import app.selection.ComparatorDefaults;
import app.selection.QueueItem;
import app.selection.RatingSummary;

import app.stats.ProgressSample;

import app.tracks.SubtitleTrack;

import app.core.HostRecord;
import app.core.PlaybackSource;
import app.core.LiveChannels;
import app.core.CachedLink;
import app.core.DownloadUtils;
import app.core.DownloadItem;

import app.ordering.OrderingContext;
import app.ordering.ComparatorChainBuilder;
import app.ordering.ComparisonBuilder;

import online.bravoza.app.DownloadsActivity;
import online.bravoza.app.PlayerActivity;

import org.json.JSONObject;

import app.grid.Cell;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/** Several comparators in one class; {@code kind} selects which one is used. */
public final class MultiTypeComparator implements Comparator {

    /**
     * Picks the branch in compare; values 0 to 28 each have their own rule, and any other value
     * uses the default int[] rule.
     */
    public final int kind;

    public MultiTypeComparator(int kind) {
        this.kind = kind;
    }

    /**
     * A wrong element type for the chosen kind fails with ClassCastException at the first cast.
     */
    @Override public int compare(Object o1, Object o2) {
        switch (kind) {
            case 0:
                // Ascending by the score of each wrapped item.
                return Integer.compare(((ScoredItem) o1).item.score, ((ScoredItem) o2).item.score);
            case 1:
                // Oldest timestamp first.
                return Long.compare(((TimedItem) o1).timestamp, ((TimedItem) o2).timestamp);
            case 2: {
                SubtitleTrack a = ((SubtitleTrack) o1);
                SubtitleTrack b = ((SubtitleTrack) o2);
                // Lower priority sorts first, and equal priorities fall back to the label's
                // natural String order.
                int c = Integer.compare(a.priority, b.priority);
                return c == 0 ? a.label.compareTo(b.label) : c;
            }
            case 3: {
                MediaEntry a = ((MediaEntry) o1);
                MediaEntry b = ((MediaEntry) o2);
                int c = Integer.compare(b.votes, a.votes);
                if (c == 0) c = a.title.compareTo(b.title);
                if (c == 0) c = a.subtitle.compareTo(b.subtitle); // votes descending, then title and subtitle ascending
                return c;
            }
            case 4: {
                MediaEntry a = ((MediaEntry) o1), b = ((MediaEntry) o2);
                int c = Integer.compare(b.rating, a.rating);
                if (c == 0) c = b.title.compareTo(a.title);
                if (c == 0) c = b.subtitle.compareTo(a.subtitle); // all descending: rating, title, subtitle
                return c;
            }
            // Reversing the operands gives descending index order.
            case 5:   return ((Cell) o2).index - ((Cell) o1).index;
            case 6: {
                // -1 sentinel sorts to the start.
                int a = (Integer) o1, b = (Integer) o2;
                // For example, sorting [3, -1, 1] gives [-1, 1, 3], and two -1 values compare
                // equal.
                if (a == -1) return b == -1 ? 0 : -1;
                if (b == -1) return 1;
                return a - b;
            }
            // Each element is a non-empty list ordered by its first QueueItem's sortKey; an empty
            // list throws IndexOutOfBoundsException.
            case 7:   return Integer.compare(((QueueItem) ((List<?>) o1).get(0)).sortKey,
                                              ((QueueItem) ((List<?>) o2).get(0)).sortKey);

            case 8:
                // Compares the maximum element of each list.
                return ((RatingSummary) Collections.max((List) o1))
                        .compareTo((RatingSummary) Collections.max((List) o2));

            case 9: {
                List<Job> a = (List<Job>) o1;
                List<Job> b = (List<Job>) o2;

                // each list's maximum under kind 11, then list sizes, then each list's maximum under kind 12
                int pick1 = Job.compare((Job) Collections.max(a, new MultiTypeComparator(11)),
                                        (Job) Collections.max(b, new MultiTypeComparator(11)));

                // Starts from the kind-11 result and passes the sizes and the kind-12 maxima,
                // together with a kind-12 comparator, to the chain builder.
                return ComparatorChainBuilder.startWith(pick1)
                        .thenCount(a.size(), b.size())
                        .thenBy((Job) Collections.max(a, new MultiTypeComparator(12)),
                                (Job) Collections.max(b, new MultiTypeComparator(12)),
                                new MultiTypeComparator(12))
                        .result();
            }

            // Only the first SearchResult of each non-empty list is compared, using its own
            // compareTo.
            case 10:  return ((SearchResult) ((List<?>) o1).get(0))
                                     .compareTo((SearchResult) ((List<?>) o2).get(0));

            case 11: {
                return Job.compare((Job) o1, (Job) o2);
            }

            case 12: {
                Job a = (Job) o1;
                Job b = (Job) o2;

                // Only a's flags decide the direction: the default order when a is both
                // withinBounds and eligible, otherwise its reverse.
                OrderingContext ord = a.withinBounds && a.eligible ? ComparatorDefaults.DEFAULT_ORDER
                        : ComparatorDefaults.DEFAULT_ORDER.reversed();
                // Throws NullPointerException when a.settings is null, before any comparison
                // happens.
                Objects.requireNonNull(a.settings);
                // The primary fields are compared first, then the secondary fields, both under the
                // chosen order.
                return ComparisonBuilder.INSTANCE
                        .by(a.primary, b.primary, ord)
                        .by(a.secondary, b.secondary, ord)
                        .result();
            }

            // Ascending by tick.
            case 13:  return ((ProgressSample) o1).tick - ((ProgressSample) o2).tick;
            // Float.compare gives ascending speed.
            case 14:  return Float.compare(((ProgressSample) o1).speed, ((ProgressSample) o2).speed);
            // Most recently modified file first.
            case 15:  return Long.compare(((File) o2).lastModified(), ((File) o1).lastModified());

            case 16:
                // Object[] rows compared by the Long at index 1.
                return Long.compare((long) ((Object[]) o1)[1], (long) ((Object[]) o2)[1]);

            case 17:
                // Object[] rows compared by the Double at index 0.
                return Double.compare((double) ((Object[]) o1)[0], (double) ((Object[]) o2)[0]);

            case 18:
                // "hi" first, then "en", then the rest.
                int weight1 = ((PlaybackSource) o1).title.equals("hi") ? 0
                        : (((PlaybackSource) o1).title.equals("en") ? 1 : 2);
                int weight2 = ((PlaybackSource) o2).title.equals("hi") ? 0
                        : (((PlaybackSource) o2).title.equals("en") ? 1 : 2);
                int result;
                if (weight1 != weight2) {
                    // For example, titles "hi" and "fr" give weights 0 and 2, so the result is -2
                    // and "hi" sorts first.
                    result = weight1 - weight2;
                } else {
                    // Same weight — higher height tier first, then by subtitle.
                    int tier1 = DownloadUtils.heightTier(((PlaybackSource) o1).source.value());
                    int tier2 = DownloadUtils.heightTier(((PlaybackSource) o2).source.value());
                    // The operands are reversed so the larger tier wins; equal tiers fall back to
                    // natural subtitle order.
                    result = (tier1 != tier2) ? tier2 - tier1
                            : ((PlaybackSource) o1).subtitle.compareTo(((PlaybackSource) o2).subtitle);
                }
                return result;

            case 19:
                // Snapped resolution, descending.
                int h1 = ((CachedLink) o1).quality, g1 = ((CachedLink) o1).retries;
                int h2 = ((CachedLink) o2).quality, g2 = ((CachedLink) o2).retries;
                // Each link's quality and retries go through snapResolution, and passing o2 first
                // makes the order descending.
                return Integer.compare(DownloadUtils.snapResolution(h2, g2), DownloadUtils.snapResolution(h1, g1));

            case 20: {
                // Newest finishedAt first.
                int state = DownloadsActivity.state;
                // Reversed operands put the largest finishedAt first.
                return Long.compare(((DownloadItem) o2).finishedAt, ((DownloadItem) o1).finishedAt);
            }

            case 21: {
                // Ascending by season, then episode.
                int state = DownloadsActivity.state;
                int s1 = ((DownloadItem) o1).season, s2 = ((DownloadItem) o2).season;
                // For example, season 1 episode 5 against season 2 episode 1 gives 1 - 2 = -1, so
                // the first season sorts ahead.
                int result1 = (s1 != s2) ? s1 - s2 : ((DownloadItem) o1).episode - ((DownloadItem) o2).episode;
                return result1;
            }

            case 22:
                // By group rank, then by language rank.
                int result2 = LiveChannels.categoryRank(((JSONObject) o1).optString("group"))
                        - LiveChannels.categoryRank(((JSONObject) o2).optString("group"));

                if (result2 == 0) {
                    int langCompare = LiveChannels.languageRank((JSONObject) o1) - LiveChannels.languageRank((JSONObject) o2);
                    result2 = langCompare;
                }

                return result2;

            case 23:
                // By language rank, then by group rank.
                int result3 = LiveChannels.languageRank((JSONObject) o1) - LiveChannels.languageRank((JSONObject) o2);

                if (result3 == 0) {
                    int groupCompare = LiveChannels.categoryRank(((JSONObject) o1).optString("group")) - LiveChannels.categoryRank(((JSONObject) o2).optString("group"));
                    result3 = groupCompare;
                }

                return result3;

            case 24: {
                // Larger of lastSeen and half of firstSeen, descending.
                HostRecord ah = (HostRecord) o1, bh = (HostRecord) o2;
                // For example, lastSeen 100 and firstSeen 300 give max(100, 150) = 150, and larger
                // values sort first.
                long ageA = Math.max(ah.lastSeen, ah.firstSeen / 2L);
                long ageB = Math.max(bh.lastSeen, bh.firstSeen / 2L);
                return Long.compare(ageB, ageA);
            }

            case 25:
                // Ascending by connection state; a state of 0 sorts to the end.
                return Integer.compare(((HostRecord) o1).connectionState == 0 ? 9999 : ((HostRecord) o1).connectionState,
                                       ((HostRecord) o2).connectionState == 0 ? 9999 : ((HostRecord) o2).connectionState);

            case 26:
                // Newest lastSeen first.
                return Long.compare(((HostRecord) o2).lastSeen, ((HostRecord) o1).lastSeen);

            case 27:
                // Ascending by connection state; a state of 0 sorts to the end.
                return Integer.compare(((HostRecord) o1).connectionState == 0 ? 9999 : ((HostRecord) o1).connectionState,
                                       ((HostRecord) o2).connectionState == 0 ? 9999 : ((HostRecord) o2).connectionState);

            case 28: {
                // Larger of lastSeen and half of firstSeen, descending.
                HostRecord ac = (HostRecord) o1, bc = (HostRecord) o2;
                // Same key and order as kind 24.
                long candidateA = Math.max(ac.lastSeen, ac.firstSeen / 2L);
                long candidateB = Math.max(bc.lastSeen, bc.firstSeen / 2L);
                return Long.compare(candidateB, candidateA);
            }

            default: {
                // int[] rows: index 2 ascending, then height tier of index 0 descending, then index 1 ascending.
                int[] mb = (int[]) o1;

                int[] ma = (int[]) o2;

                AppConstants source = PlayerActivity.sourceInfo;
                if (mb[2] != ma[2]) return mb[2] - ma[2];
                // Passing ma's tier first makes the larger height tier of index 0 sort earlier.
                if (PlayerActivity.heightTier(ma[0]) != PlayerActivity.heightTier(mb[0])) return PlayerActivity.heightTier(ma[0]) - PlayerActivity.heightTier(mb[0]);
                return mb[1] - ma[1];
            }
        }
    }
}
