/*
 * Provides the comparison rules for the app's sortable objects in one Comparator class, chosen by
 * the int kind fixed at construction. Each branch casts both arguments to the type that rule
 * expects, so the list being sorted must match the kind. Several rules delegate to
 * helpers such as DownloadUtils, LiveChannels and SpeedProber. Those
 * helpers supply the tiers and ranks.
 */
package app.sort;

import app.core.HostRecord;
import app.core.PlaybackSource;
import app.core.LiveChannels;
import app.core.CachedLink;
import app.core.DownloadUtils;
import app.core.DownloadItem;
import app.core.SpeedProber;


import org.json.JSONObject;

import androidx.media3.common.Format;
import androidx.media3.exoplayer.offline.Download;

import java.io.File;
import java.util.Comparator;

/** Several comparators in one class; {@code kind} selects which one is used. */
public final class MultiTypeComparator implements Comparator {

    /**
     * Picks the branch in compare; values 1, 5, 6 and 15 to 28 each have their own rule, and any other value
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
            case 1:
                // Oldest timestamp first.
                return Long.compare(((Download) o1).startTimeMs, ((Download) o2).startTimeMs);
            // Reversing the operands gives descending bitrate order.
            case 5:   return ((Format) o2).bitrate - ((Format) o1).bitrate;
            case 6: {
                // -1 sentinel sorts to the start.
                int a = (Integer) o1, b = (Integer) o2;
                // For example, sorting [3, -1, 1] gives [-1, 1, 3], and two -1 values compare
                // equal.
                if (a == -1) return b == -1 ? 0 : -1;
                if (b == -1) return 1;
                return a - b;
            }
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
                    int tier1 = SpeedProber.heightTier(((PlaybackSource) o1).source.maxBitrate());
                    int tier2 = SpeedProber.heightTier(((PlaybackSource) o2).source.maxBitrate());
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
                // Reversed operands put the largest finishedAt first.
                return Long.compare(((DownloadItem) o2).finishedAt, ((DownloadItem) o1).finishedAt);
            }

            case 21: {
                // Ascending by season, then episode.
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

                if (mb[2] != ma[2]) return mb[2] - ma[2];
                // Passing ma's tier first makes the larger height tier of index 0 sort earlier.
                if (SpeedProber.heightTier(ma[0]) != SpeedProber.heightTier(mb[0])) return SpeedProber.heightTier(ma[0]) - SpeedProber.heightTier(mb[0]);
                return mb[1] - ma[1];
            }
        }
    }
}
