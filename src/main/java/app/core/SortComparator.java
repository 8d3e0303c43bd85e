/*
 * Orders ten kinds of values through one Comparator, with the kind fixed at construction choosing
 * the branch in compare. Each branch casts both arguments to its own type, so a comparator built
 * for one kind throws ClassCastException on values of any other kind. Any kind outside 0 to 9
 * falls to the cache-entry branch. Kinds 4 to 7 and 9 swap the arguments to sort in descending
 * order, and the rest sort in ascending order.
 */
package app.core;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

// One comparator class for several list types; the kind picks the ordering.
public final class SortComparator implements Comparator {
    /**
     * Set once in the constructor and never changed, so every compare call on one instance takes
     * the same branch.
     */
    public final int kind;

    public SortComparator(int kind) {
        this.kind = kind;
    }

    public final int compare(Object o1, Object o2) {
        switch (this.kind) {
            case 0:
                Map.Entry a = (Map.Entry) o1;
                Map.Entry b = (Map.Entry) o2;
                // Kind 0 compares map entries whose values are lists of int arrays. Only the first
                // array of each list is read, and its element 2 sorts ascending.
                int hs_a = ((int[]) ((List) a.getValue()).get(0))[2];
                int hs_b = ((int[]) ((List) b.getValue()).get(0))[2];
                if (hs_a != hs_b) return hs_a - hs_b;
                // language order: "hi", then "en", then everything else
                String key_a = (String) a.getKey();
                int rank_a = key_a.equals("hi") ? 0 : (key_a.equals("en") ? 1 : 2);
                String key_b = (String) b.getKey();
                int rank_b = key_b.equals("hi") ? 0 : (key_b.equals("en") ? 1 : 2);
                if (rank_a != rank_b) return rank_a - rank_b;
                // Element 0 of the same first array is turned into a height tier and sorted
                // descending (res_b - res_a), so a higher tier comes first. Ties then fall to
                // alphabetical display name.
                int res_a = SpeedProber.heightTier(((int[]) ((List) a.getValue()).get(0))[0]);
                int res_b = SpeedProber.heightTier(((int[]) ((List) b.getValue()).get(0))[0]);
                if (res_a != res_b) return res_b - res_a;
                return LanguageCodes.displayName((String) a.getKey()).compareTo(LanguageCodes.displayName((String) b.getKey()));
            case 1:
                String[] va = (String[]) o1;
                String[] vb = (String[]) o2;
                // Kind 1 reads string rows. Column 4 is parsed as a height with the higher tier
                // first, then column 5 sorts ascending. A non-numeric cell throws
                // NumberFormatException out of compare.
                int ta = SpeedProber.heightTier(Integer.parseInt(va[4]));
                int tb = SpeedProber.heightTier(Integer.parseInt(vb[4]));
                return ta != tb ? tb - ta : Integer.parseInt(va[5]) - Integer.parseInt(vb[5]);
            case 2:
                Map.Entry ea = (Map.Entry) o1;
                Map.Entry eb = (Map.Entry) o2;
                Object va_val = ea.getValue();
                // Kind 2 takes the third comma-separated field of each value's string form. Any
                // parse failure, including fewer than three fields, leaves 0, so those entries
                // sort with zero. For example, "a,b,42" gives 42.
                long oa = 0;
                try {
                    oa = Long.parseLong(String.valueOf(va_val).split(",")[2]);
                } catch (Exception ignored) {
                }
                Object vb_val = eb.getValue();
                long ob = 0;
                try {
                    ob = Long.parseLong(String.valueOf(vb_val).split(",")[2]);
                } catch (Exception ignored) {
                }
                return Long.compare(oa, ob);
            case 3:
                androidx.media3.extractor.text.webvtt.WebvttCueInfo ca = (androidx.media3.extractor.text.webvtt.WebvttCueInfo) o1;
                androidx.media3.extractor.text.webvtt.WebvttCueInfo cb = (androidx.media3.extractor.text.webvtt.WebvttCueInfo) o2;
                return Long.compare(ca.startTimeUs, cb.startTimeUs);
            case 4:
                MediaItem ma = (MediaItem) o1;
                MediaItem mb = (MediaItem) o2;
                // The arguments are swapped so later release dates sort first. This is plain
                // string order, which matches date order only when the strings share one format.
                // An empty date becomes "0".
                String da = mb.releaseDate.isEmpty() ? "0" : mb.releaseDate;
                String db = ma.releaseDate.isEmpty() ? "0" : ma.releaseDate;
                return da.compareTo(db);
            case 5:
                StreamInfo3 sa = (StreamInfo3) o1;
                StreamInfo3 sb = (StreamInfo3) o2;
                // The higher score comes first.
                return Double.compare(sb.score, sa.score);
            case 6:
                ChannelEntry channel_a = (ChannelEntry) o1;
                ChannelEntry channel_b = (ChannelEntry) o2;
                // The higher score comes first.
                return Double.compare(channel_b.score, channel_a.score);
            case 7:
                ChannelEntry candidate_a = (ChannelEntry) o1;
                ChannelEntry candidate_b = (ChannelEntry) o2;
                // Scores are bucketed to twentieths before comparing. For example, 7.51 and 7.52
                // both round to 150, so they tie and fall through to vote_count and then
                // popularity, each sorted descending.
                int vote_diff = (int) Math.round(candidate_b.score * 20.0) - (int) Math.round(candidate_a.score * 20.0);
                if (vote_diff != 0) {
                    return vote_diff;
                }
                int entry_cmp = Integer.compare(candidate_b.json.optInt("vote_count"), candidate_a.json.optInt("vote_count"));
                return entry_cmp != 0 ? entry_cmp : Double.compare(candidate_b.json.optDouble("popularity", 0.0), candidate_a.json.optDouble("popularity", 0.0));
            case 8:
                byte[] first = (byte[]) o1;
                byte[] second = (byte[]) o2;
                // Kind 8 puts shorter arrays first, then compares the first differing byte as a
                // signed value. So 0x80 (-128) sorts before 0x01.
                if (first.length != second.length) {
                    return first.length - second.length;
                }
                for (int i = 0; i < first.length; i++) {
                    byte byte_a = first[i];
                    byte byte_b = second[i];
                    if (byte_a != byte_b) {
                        return byte_a - byte_b;
                    }
                }
                return 0;
            case 9:
                app.sort.RankedEntry packet_a = (app.sort.RankedEntry) o1;
                app.sort.RankedEntry packet_b = (app.sort.RankedEntry) o2;
                // The higher rank comes first.
                return Integer.compare(packet_b.rank, packet_a.rank);
            default:
                androidx.media3.datasource.cache.CacheSpan entry_a = (androidx.media3.datasource.cache.CacheSpan) o1;
                androidx.media3.datasource.cache.CacheSpan entry_b = (androidx.media3.datasource.cache.CacheSpan) o2;
                // Returns an explicit -1 or 1 instead of the long delta, because a cast delta
                // could lose its sign. Equal timestamps defer to compareTo.
                long delta = entry_a.lastTouchTimestamp - entry_b.lastTouchTimestamp;
                if (delta == 0) {
                    return entry_a.compareTo(entry_b);
                }
                return entry_a.lastTouchTimestamp < entry_b.lastTouchTimestamp ? -1 : 1;
        }
    }
}
