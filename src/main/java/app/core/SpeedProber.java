/*
 * Rates how fast each server downloads on the current network, uses those rates to choose a server
 * and an HLS variant, and warms the media cache with the segments around a playback time.
 * prefetchEpisode drives the flow: it fetches the server list, narrows it by pinned server, audio
 * language and height tier, asks bestVariantIndex for a pick from stored records, and hands the
 * choice to prefetchAhead. prefetchAhead calls loadVariants to turn playlists into byte-range
 * requests, downloads them with measureSegment through the caching source, and feeds each measured
 * rate back through recordSpeed. Records live in the "speed" preferences under "network|cluster"
 * keys, written by persistRecord and parsed by readRecord. recordSpeed and bumpRecord are
 * synchronized on the class, so their read-then-write cycles don't interleave.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import online.bravoza.app.App;

import org.json.JSONArray;
import org.json.JSONObject;

import androidx.media3.common.util.Assertions;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.FileDataSource;
import androidx.media3.datasource.cache.CacheDataSink;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.CacheKeyFactory;
import androidx.media3.datasource.cache.CacheWriter;
import androidx.media3.datasource.cache.ContentMetadata;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.datasource.okhttp.OkHttpDataSource;

import app.task.PlaylistParseResult;
import app.task.ProgressReporter;
import storage.LibraryStore;
import app.dispatch.TaskDispatcher;

import okhttp3.OkHttpClient;

/**
 * Measures download throughput per network and server, keeps the results in the "speed" preferences,
 * and prefetches the first playlist segments of a chosen server.
 */
public abstract class SpeedProber {

  /** Fallback bitrate used when a record or segment carries no reference bitrate. */
  private static final long COLD_START_BITS = 2_500_000L;

  // HTTP factory for probes: 8 s timeout, own user agent and a probe header.
  public static final OkHttpDataSource.Factory probeFactory;

  static {
    // Starts from the shared client's builder and changes only the timeout, so a stalled server
    // holds a probe for at most 8 seconds.
    OkHttpClient.Builder builder = App.httpClient.newBuilder();
    builder.readTimeout(8L, TimeUnit.SECONDS);
    OkHttpClient client = builder.build();
    OkHttpDataSource.Factory factory = new OkHttpDataSource.Factory(client);
    factory.setUserAgent("PlayerApp/6.3");
    Map<String, String> probeHeaders = Collections.singletonMap("X-CM-Probe", "1");
    factory.setDefaultRequestProperties(probeHeaders);
    probeFactory = factory;
  }

  /**
   * Results of canDecodeHeight keyed by frame height; touched only from that synchronized method
   * and never evicted.
   */
  public static final HashMap<Integer, Boolean> sizeSupportCache = new HashMap<>();

  /**
   * A single worker thread, so tasks queued here run one after another.
   */
  public static final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(2));

  /**
   * Maps a prefetch key to the wall-clock millis when it last ran; prefetchEpisode empties it once
   * it holds more than 200 entries.
   */
  public static final ConcurrentHashMap<String, Long> recentProbes = new ConcurrentHashMap<>();

  /**
   * Whether a hardware AVC/HEVC decoder can decode a 16:9 frame of the given height. Assumed true when
   * no decoder reports video capabilities or the codec list can't be read.
   */
  public static synchronized boolean canDecodeHeight(int height) {
    Boolean cached = sizeSupportCache.get(height);
    if (cached != null) return cached;
    // Width is the 16:9 width rounded up to even: height 1080 gives 1920, height 721 gives 1281
    // and then pad 1282.
    int w = height * 16 / 9, pad = (w + 1) & ~1;
    boolean supported = false, tested = false;
    try {
      for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
        if (info.isEncoder()) continue;
        String n = info.getName().toLowerCase(Locale.ROOT);
        // From API 29 the platform flag decides; older versions treat the known software decoder
        // name prefixes as software.
        boolean hardware = Build.VERSION.SDK_INT >= 29 ? !info.isSoftwareOnly()
            : !(n.startsWith("omx.google.") || n.startsWith("c2.android."));
        if (!hardware) continue;
        for (String type : info.getSupportedTypes()) {
          if (!"video/avc".equalsIgnoreCase(type) && !"video/hevc".equalsIgnoreCase(type)) continue;
          MediaCodecInfo.VideoCapabilities vc = info.getCapabilitiesForType(type).getVideoCapabilities();
          if (vc == null) continue;
          tested = true;
          // Both orientations are tried, so a decoder whose limits only fit the portrait size
          // still counts.
          if (vc.isSizeSupported(pad, height) || vc.isSizeSupported(height, pad)) { supported = true; break; }
        }
        if (supported) break;
      }
    } catch (Throwable e) { tested = false; }
    // False only when at least one hardware AVC/HEVC decoder was checked and none accepted the
    // size.
    boolean result = supported || !tested;
    sizeSupportCache.put(height, result);
    return result;
  }

  public static Boolean hevcSupport;

  /**
   * Whether the device lists any HEVC decoder; assumed true when the codec list can't be read.
   * When false, HEVC variants are filtered out of the playlist pick.
   */
  public static synchronized boolean hevcSupported() {
    // Computed once per process and kept in hevcSupport; software decoders count here too.
    if (hevcSupport == null) {
      boolean supported = true;
      try {
        boolean found = false;
        for (MediaCodecInfo codec : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
          if (codec.isEncoder()) continue;
          for (String type : codec.getSupportedTypes()) {
            if ("video/hevc".equalsIgnoreCase(type)) found = true;
          }
        }
        supported = found;
      } catch (Throwable ignored) { }
      hevcSupport = supported;
    }
    return hevcSupport;
  }

  public static boolean isHevcVariant(CachedLink v) {
    // HEVC is recognised by an hvc1 or hev1 entry in the CODECS attribute; a variant without that
    // attribute counts as not HEVC.
    String codecs = (String) DownloadUtils.parseAttributes(v.key).get("CODECS");
    return codecs != null && (codecs.contains("hvc1") || codecs.contains("hev1"));
  }

  /**
   * Uses the stored speed for this server as the bitrate hint and loads at most two segments. The
   * init segment gets an 8 s cap and is not recorded; each media segment gets 15 s. Every
   * exception is swallowed, so a prefetch never fails its caller.
   */
  public static void prefetchAhead(Context context, TaggedValue entry, long time, int heightExact) {
    try {
      String network = networkKey(context);
      long bits = cachedBandwidth(context, network, entry.label);
      StreamInfo stream = loadVariants(context, entry, time, heightExact, bits, 2);
      if (stream == null) return;
      if (stream.server != null) {
        // Init segment (EXT-X-MAP) first.
        measureSegment(context, stream.server, null, 8000L);
      }
      for (DataSpec entry1 : (ArrayList<DataSpec>) stream.entries) {
        long speed2 = measureSegment(context, entry1, null, 15000L);
        // expiresAt is the bandwidth of the variant picked for 720, so it is stored as the
        // record's reference bitrate.
        if (speed2 > 0) recordSpeed(context, network, entry.label, speed2, stream.expiresAt);
        // 0 means the load failed, so the remaining segments are skipped; -1 (already cached or
        // too small) neither records nor stops the loop.
        if (speed2 == 0) break;
      }
    } catch (Exception ignored) {
    }
  }

  /**
   * Example: 1080 gives 2, 576 gives 1, 360 gives 0.
   */
  public static int heightTier(int height) {
    return height >= 720 ? 2 : (height >= 480 ? 1 : 0);
  }

  /**
   * Index into {@code servers} of the server to use: -1 when any server has no fresh record, else the first
   * server with a fast record, else the one with the best measured-speed to reference-bitrate ratio.
   */
  public static int bestVariantIndex(Context context, String network, ArrayList<TaggedValue> servers) {
    if (servers.isEmpty()) return -1;
    int size = servers.size();
    CacheStamp[] rr = new CacheStamp[size];
    int best = 0;
    // One server without a fresh record returns -1 at once, so the caller takes the first server
    // and the prefetch measures it.
    for (int i = 0; i < servers.size(); i++) {
      CacheStamp record = readRecord(context, network, servers.get(i).label);
      rr[i] = record;
      if (record == null || !record.isFresh()) return -1;
    }
    for (int i = 0; i < size; i++) {
      // The first fast record in list order wins, so the caller's ordering acts as the preference.
      if (isFastRecord(rr[i])) return i;
    }
    // Scores are measured speed over reference bitrate, with 2,500,000 when no reference is
    // stored, and 0 for a record with 2 or more hits. Example: 3,000,000 over 2,000,000 scores
    // 1.5, 4,000,000 with no reference scores 1.6 and wins. Ties keep the earlier index.
    for (int i = 1; i < size; i++) {
      CacheStamp r = rr[i];
      double avg = (r != null && r.hits < 2)
          ? (double) r.firstSeen / (r.lastSeen > 0 ? r.lastSeen : COLD_START_BITS) : 0.0;
      CacheStamp proven = rr[best];
      double provenAvg = (proven != null && proven.hits < 2)
          ? (double) proven.firstSeen / (proven.lastSeen > 0 ? proven.lastSeen : COLD_START_BITS) : 0.0;
      if (avg > provenAvg) best = i;
    }
    return best;
  }

  public static boolean isFastRecord(CacheStamp record) {
    // A record with 2 or more hits is never fast. With reference 2,000,000 the speed must reach
    // 3,000,000; with no reference it must reach 3,750,000.
    if (record == null || !record.isFresh()) return false;
    // Fast: measured speed at least 1.5x the reference bitrate.
    return record.hits < 2 && record.firstSeen > 0
        && record.firstSeen >= (record.lastSeen > 0 ? record.lastSeen : COLD_START_BITS) * 3 / 2;
  }

  /** The download speed recorded for this server on this network (0 if none usable). */
  public static long cachedBandwidth(Context context, String network, String cluster) {
    CacheStamp record = readRecord(context, network, cluster);
    // Two bumps without a new measurement make this return 0, so the variant pick falls back to
    // network type.
    return record != null && record.isFresh() && record.hits < 2 ? record.firstSeen : 0;
  }

  public static String networkKey(Context context) {
    try {
      ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkCapabilities capabilities = manager == null
          ? null
          : manager.getNetworkCapabilities(manager.getActiveNetwork());
      // No active network or no capabilities gives "none"; transports not listed below and any
      // exception give "other".
      if (capabilities == null) return "none";
      if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "wifi";
      if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return "eth";
      if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The operator name is lower-cased and stripped to a-z and 0-9, so each carrier gets its
        // own records; no telephony service gives "cell:".
        String operator = (telephony == null ? "" : String.valueOf(telephony.getNetworkOperatorName()))
            .toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
        return "cell:" + operator;
      }
    } catch (Exception ignored) {
    }
    return "other";
  }

  // A new measurement is blended with the logged one (60% old, 40% new).
  public static synchronized void recordSpeed(Context context, String network, String cluster, long bits, long expiresAt) {
    if (bits <= 0 || cluster == null || cluster.isEmpty()) return;
    CacheStamp previous = readRecord(context, network, cluster);
    // Only a fresh, positive previous speed is blended. Example: stored 4,000,000 and new
    // 2,000,000 give (24,000,000 + 8,000,000) / 10 = 3,200,000.
    long store = previous != null && previous.isFresh() && previous.firstSeen > 0
        ? (previous.firstSeen * 6 + bits * 4) / 10
        : bits;
    // A new reference bitrate replaces the old one; otherwise the previous one is kept even when
    // stale. Hits are reset to 0, so a new measurement clears earlier bumps.
    long expires = expiresAt > 0 ? expiresAt : (previous == null ? 0 : previous.lastSeen);
    persistRecord(context, network, cluster, store, expires, 0);
  }

  /** Parses a long; 0 on null or malformed input. */
  public static long parseLongOrZero(String value) {
    try {
      // Input is trimmed; empty or non-numeric text gives 0, while negative numbers pass through.
      return value == null ? 0 : Long.parseLong(value.trim());
    } catch (Exception unused) {
      return 0;
    }
  }

  /** The variant's BANDWIDTH attribute, else its stored bitrate. */
  public static long variantBandwidth(CachedLink v) {
    long value = parseLongOrZero((String) DownloadUtils.parseAttributes(v.key).get("BANDWIDTH"));
    // savedAt is used whenever the attribute is missing, zero or negative.
    return value > 0 ? value : v.savedAt;
  }

  /**
   * Loads an HLS server's playlist. For a master playlist a variant is picked (by {@code heightExact}, else by
   * {@code bitsHint}, else by network type) and its media playlist is loaded. Returns up to {@code limit}
   * segments starting at the one that covers {@code timeMs}, plus the init segment if there is one.
   */
  public static StreamInfo loadVariants(Context context, TaggedValue option, long timeMs, int heightExact, long bitsHint, int limit) throws Exception {
    // Only "hls" options are handled; anything else returns null, and prefetchAhead then does
    // nothing.
    if (!"hls".equals(option.extra)) return null;
    String url = StreamApi.resolveUrl(option.value);
    String manifest = fetchPlaylist(context, url);
    PlaylistParseResult parsed = DownloadUtils.parseMasterPlaylist(manifest, url);
    StreamInfo result = new StreamInfo();
    result.entries = new ArrayList<>();
    if (!parsed.isMedia) {
      // HEVC variants are dropped when the device has no HEVC decoder and AVC variants exist.
      ArrayList<CachedLink> playable = new ArrayList<>();
      ArrayList<CachedLink> variants = (ArrayList<CachedLink>) parsed.items;
      boolean hasAvc = false;
      for (CachedLink v : variants) if (!isHevcVariant(v)) hasAvc = true;
      for (CachedLink v : variants) {
        // A variant is kept when HEVC can be decoded, when no AVC variant exists, or when it isn't
        // HEVC.
        if (hevcSupported() || !hasAvc || !isHevcVariant(v)) playable.add(v);
      }
      if (playable.isEmpty()) return null;
      // A playlist that has only HEVC variants on a device with no HEVC decoder gives no prefetch.
      if (!hevcSupported() && !hasAvc) return null;
      CachedLink pick = null;
      if (heightExact > 0) {
        pick = DownloadUtils.pickVariant(heightExact, playable);
      } else if (bitsHint > 0) {
        for (CachedLink v : playable) {
          // Variants above 70% of the measured speed are skipped and the highest remaining one is
          // taken. Example: hint 5,000,000 allows up to 3,500,000. If none fits, the next line
          // takes the lowest bandwidth.
          if (variantBandwidth(v) * 10 > bitsHint * 7) continue;
          if (pick == null || variantBandwidth(v) > variantBandwidth(pick)) pick = v;
        }
        if (pick == null) for (CachedLink v : playable) if (pick == null || variantBandwidth(v) < variantBandwidth(pick)) pick = v;
      } else {
        // When this call returns true the target height is 480, otherwise 720.
        int height = com.bumptech.glide.e_2.o(context) ? 480 : 720;
        pick = DownloadUtils.pickVariant(height, playable);
      }
      if (pick == null) return null;
      // createdAt holds the picked bandwidth and updatedAt the next higher one, or 0 when nothing
      // is higher. Example: 1M, 2.5M and 5M with 2.5M picked give updatedAt 5M.
      result.createdAt = variantBandwidth(pick);
      DownloadUtils.snapResolution(pick.quality, pick.retries);
      for (CachedLink v : playable) {
        if (variantBandwidth(v) > result.createdAt && (result.updatedAt == 0 || variantBandwidth(v) < result.updatedAt)) result.updatedAt = variantBandwidth(v);
      }
      CachedLink top = DownloadUtils.pickVariant(720, playable);
      result.expiresAt = top == null ? 0 : variantBandwidth(top);
      // The chosen variant's media playlist replaces the manifest, and url becomes the base for
      // resolving its segment URIs.
      url = pick.title;
      manifest = fetchPlaylist(context, url);
    }
    ArrayList<ServerStatus> segments = new ArrayList<>();
    String mapUri = null;
    long offset = 0;
    long byteOffset = 0;
    // -1 marks no pending byte range for the next URI line.
    long pendingLength = -1, pendingStart = -1;
    long mapLength = -1, mapStart = 0;
    double pendingDuration = 0;
    String lastUri = null;
    for (String raw : DownloadUtils.splitLines(manifest)) {
      String line = raw.trim();
      if (line.isEmpty()) continue;
      if (line.startsWith("#EXTINF:")) {
        double value = 0;
        // The duration is the text before the first comma; unparsable text gives 0, so that
        // segment adds no time.
        try { value = Double.parseDouble(line.substring(8).split(",")[0].trim()); } catch (Exception ignored) { }
        pendingDuration = value;
      } else if (line.startsWith("#EXT-X-BYTERANGE:")) {
        String value = line.substring(17).trim();
        int at = value.indexOf('@');
        // The form is "length@start"; without "@" the start is -1, meaning it continues from the
        // previous range.
        pendingLength = parseLongOrZero(at < 0 ? value : value.substring(0, at));
        pendingStart = at < 0 ? -1 : parseLongOrZero(value.substring(at + 1));
      } else if (line.startsWith("#EXT-X-MAP")) {
        HashMap attrs = DownloadUtils.parseAttributes(line);
        if (attrs.get("URI") != null) {
          mapUri = DownloadUtils.resolveUrl(url, (String) attrs.get("URI"));
          String range = (String) attrs.get("BYTERANGE");
          if (range != null) {
            int at = range.indexOf('@');
            mapLength = parseLongOrZero(at < 0 ? range : range.substring(0, at));
            // A map range without "@" starts at 0; a map with no BYTERANGE keeps length -1,
            // meaning the whole resource.
            mapStart = at < 0 ? 0 : parseLongOrZero(range.substring(at + 1));
          }
        }
      } else if (!line.startsWith("#")) {
        // A byte range without an offset continues where the previous range of the same URI ended.
        ServerStatus segment = new ServerStatus();
        segment.checkedAt = -1;
        segment.host = DownloadUtils.resolveUrl(url, line);
        if (pendingLength > 0) {
          segment.checkedAt = pendingLength;
          // Example: the same URI with "1000@0" and then "500" gives ranges at 0 (length 1000) and
          // 1000 (length 500), leaving byteOffset at 1500. A different URI without an offset
          // starts at 0.
          segment.latencyMs = pendingStart >= 0 ? pendingStart : (segment.host.equals(lastUri) ? byteOffset : 0);
          byteOffset = segment.latencyMs + segment.checkedAt;
        }
        // failedAt holds the segment's start time in ms as a running sum of EXTINF values;
        // durations 6.0 and 6.0 give starts 0 and 6000.
        segment.failedAt = offset;
        offset += Math.round(pendingDuration * 1000.0);
        lastUri = segment.host;
        segments.add(segment);
        pendingLength = pendingStart = -1;
        pendingDuration = 0;
      }
    }
    if (segments.isEmpty()) return null;
    if (mapUri != null) {
      Map map = Collections.emptyMap();
      Uri uri = Uri.parse(mapUri);
      Assertions.checkStateNotNull(uri, "The uri must be set.");
      result.server = new DataSpec(uri, mapStart, mapLength);
    }

    int segment = 0;
    while (segment + 1 < segments.size() && segments.get(segment + 1).failedAt <= timeMs) segment++;
    for (int index = segment; index < segments.size() && index < segment + limit; index++) {
      ServerStatus s = segments.get(index);
      ArrayList entries = result.entries;
      Map map = Collections.emptyMap();
      Uri uri = Uri.parse(s.host);
      Assertions.checkStateNotNull(uri, "The uri must be set.");
      // latencyMs is used as the start offset and checkedAt as the length, where -1 means to the
      // end.
      entries.add(new DataSpec(uri, s.latencyMs, s.checkedAt));
    }
    return result;
  }

  public static void persistRecord(Context context, String network, String cluster, long firstSeen, long lastSeen, int hits) {
    SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("speed", Context.MODE_PRIVATE);
    // The value is "speed,reference,writeMillis,hits", the same order readRecord parses.
    SharedPreferences.Editor edit = prefs.edit().putString(network + "|" + cluster,
        firstSeen + "," + lastSeen + "," + System.currentTimeMillis() + "," + hits);
    // The count is read before this edit applies. Past 400 entries, half of them are removed in
    // the order SortComparator(2) gives, in the same edit as the new value.
    if (prefs.getAll().size() > 400) {
      ArrayList<Map.Entry<String, ?>> entries = new ArrayList<>(prefs.getAll().entrySet());
      Collections.sort(entries, new SortComparator(2));
      for (int i = 0; i < entries.size() / 2; i++) edit.remove(entries.get(i).getKey());
    }
    edit.apply();
  }

  public static CacheStamp readRecord(Context context, String network, String cluster) {
    String value = context.getApplicationContext().getSharedPreferences("speed", Context.MODE_PRIVATE)
        .getString(network + "|" + cluster, null);
    // A missing or malformed value gives null, which every caller treats as no record.
    if (value == null) return null;
    try {
      String[] parts = value.split(",");
      CacheStamp record = new CacheStamp();
      record.firstSeen = Long.parseLong(parts[0]);
      record.lastSeen = Long.parseLong(parts[1]);
      record.createdAt = Long.parseLong(parts[2]);
      record.hits = Integer.parseInt(parts[3]);
      return record;
    } catch (Exception ignored) {
      return null;
    }
  }

  public static String fetchPlaylist(Context context, String url) throws Exception {
    CacheDataSource dataSource = SpeedProber.createDataSource(context);
    try {
      dataSource.open(new DataSpec(Uri.parse(url), 0L, -1L));
      // The buffer starts at 1 KiB and doubles whenever it is full, so a playlist of any size
      // fits.
      byte[] data = new byte[1024];
      int total = 0, read = 0;
      while (read != -1) {
        if (total == data.length) data = Arrays.copyOf(data, data.length * 2);
        read = dataSource.read(data, total, data.length - total);
        if (read != -1) total += read;
      }
      String text = new String(Arrays.copyOf(data, total), StandardCharsets.UTF_8);
      // Leading whitespace is allowed; anything else throws, which aborts the load in
      // loadVariants.
      if (!text.trim().startsWith("#EXTM3U")) throw new Exception("not a playlist");
      return text;
    } finally {
      // Close errors are ignored so they don't replace the read result or the original exception.
      try { dataSource.close(); } catch (Exception ignored) { }
    }
  }

  /**
   * Returns bits per second, -1 when nothing could be measured, or 0 when the load failed or timed
   * out within 500 ms.
   */
  public static long measureSegment(Context context, DataSpec req, ArrayList<CacheWriter> active, long hardTimeout) {
    // A range that is already fully cached would not measure the network; -1 marks it.
    boolean cached = false;
    try {
      SimpleCache cache = MediaCacheHolder.getMediaCache(context);
      String key = MediaCacheHolder.recentCache.buildCacheKey(req);
      long length = req.length;
      boolean lengthKnown = true;
      // An open-ended request takes its length from the cached total minus its position; if no
      // total is known, the cache check is skipped.
      if (length <= 0) {
        long total = ContentMetadata.getContentLength(cache.getContentMetadata(key));
        if (total > 0) {
          length = total - req.position;
        } else {
          lengthKnown = false;
        }
      }
      if (lengthKnown) {
        long position = req.position;
        cached = cache.isCached(key, position, length);
      }
    } catch (Throwable ignored) { }
    if (cached) return -1;
    AtomicLong bytes = new AtomicLong();
    CacheWriter load = new CacheWriter(createDataSource(context), req, null,
        new ProgressReporter(bytes, 19));
    // The caller's list is locked while the load is added, since that list can be shared.
    if (active != null) {
      synchronized (active) { active.add(load); }
    }
    // Cancels the load after the hard timeout; the load then ends with an InterruptedIOException.
    TaskDispatcher cut = new TaskDispatcher(load, 20);
    Handler handler = App.mainHandler;
    // The cut is posted on the main handler and removed in finally, so it can't fire after the
    // load has ended.
    handler.postDelayed(cut, hardTimeout);
    boolean finished = true;
    long start = SystemClock.elapsedRealtime();
    try {
      load.cache();
    } catch (InterruptedIOException ignored) {
      finished = false;
    } catch (Exception ignored) {
      return 0;
    } finally {
      handler.removeCallbacks(cut);
    }
    // elapsed is at least 1 ms so the division can't hit zero. Example: 500,000 bytes in 2,000 ms
    // gives 500,000 × 8000 / 2000 = 2,000,000 bits/s.
    long elapsed = Math.max(1, SystemClock.elapsedRealtime() - start);
    long downloaded = bytes.get();
    // Timed out: use the partial throughput once at least 500 ms have passed.
    if (!finished) return elapsed >= 500 ? Math.max(1, downloaded * 8000 / elapsed) : 0;
    // Too small a sample to measure.
    if (downloaded < 20_000) return -1;
    // Reached only when the load finished with at least 20,000 bytes; smaller complete loads
    // return -1.
    return downloaded * 8000 / elapsed;
  }

  /**
   * First returns the first complete, failed segment whose startedAt is at least 1.5 times its
   * downloadedBytes, or 3,750,000 when downloadedBytes is 0, the same test isFastRecord uses.
   */
  public static int chooseStartSegment(SegmentedDownload task, long largestFailedBytes) {
    for (int segment = 0; segment < task.segments.length; segment++) {
      if (task.segments[segment].complete && task.segments[segment].failed &&
          task.segments[segment].startedAt >= (task.segments[segment].downloadedBytes > 0 ? task.segments[segment].downloadedBytes : COLD_START_BITS) * 3 / 2) {
        return segment;
      }
    }
    boolean finished = true;
    boolean failed = false;
    for (SegmentState segment : task.segments) {
      if (!segment.complete) finished = false;
      else if (segment.failed) failed = true;
    }
    // Read as (!finished && largestFailedBytes < 3000) || !failed. All complete with none failed
    // gives 0. Not finished with a value of 2000 gives -1, and not finished with none failed and
    // 7000 gives 0.
    if (!finished && largestFailedBytes < 3000 || !failed) {
      if (finished) return 0;
      return largestFailedBytes < 6000 ? -1 : 0;
    }
    int pick = -1;
    double bestRate = 0;
    // Here at least one segment is both complete and failed, so the highest startedAt to
    // downloadedBytes ratio always yields an index.
    for (int segment = 0; segment < task.segments.length; segment++) {
      if (!task.segments[segment].complete || !task.segments[segment].failed) continue;
      double rate = (double) task.segments[segment].startedAt / (task.segments[segment].downloadedBytes > 0 ? task.segments[segment].downloadedBytes : COLD_START_BITS);
      if (pick < 0 || rate > bestRate) { pick = segment; bestRate = rate; }
    }
    return pick;
  }

  public static synchronized void bumpRecord(Context context, String network, String cluster) {
    // Speed and reference are kept; hits grow while the record is fresh and restart at 1
    // otherwise. A missing record is stored as 0, 0 with one hit.
    CacheStamp record = readRecord(context, network, cluster);
    persistRecord(context, network, cluster, record == null ? 0 : record.firstSeen, record != null ? record.lastSeen : 0,
        record != null && record.isFresh() ? record.hits + 1 : 1);
  }

  // A cache-backed data source over the probe HTTP factory.
  public static CacheDataSource createDataSource(Context context) {
    // A new upstream and caching source is built on every call, while the cache and key factory
    // come from MediaCacheHolder, so measureSegment's key lookup matches what these sources write.
    OkHttpDataSource.Factory factory = SpeedProber.probeFactory;
    OkHttpDataSource upstream = factory.createDataSource();
    SimpleCache cache = MediaCacheHolder.getMediaCache(context);
    CacheKeyFactory keyFactory = MediaCacheHolder.recentCache;
    CacheDataSink sink = new CacheDataSink(cache, CacheDataSink.DEFAULT_FRAGMENT_SIZE);
    FileDataSource tracker = new FileDataSource();
    return new CacheDataSource(cache, upstream, tracker, sink, 0, null, keyFactory);
  }

  /** Picks the server an episode would play from and prefetches its first segments around {@code time}.
   * The same key is skipped for 30 minutes. Returns false when the stream is pending or has no servers,
   * true otherwise. */
  public static boolean prefetchEpisode(Context context, String contentType, int id, int season, int episode, long time) {
    // The time is bucketed to whole minutes; time 125,000 ms falls in bucket 2.
    String key = contentType + ":" + id + ":" + season + ":" + episode + ":" + (time / 60000);
    Long at = recentProbes.get(key);
    // A repeat within 30 minutes returns true without any network work.
    if (at != null && System.currentTimeMillis() - at < 30 * 60 * 1000L) return true;
    try {
      SourceInfo token = StreamApi.playerToken(false);
      // An empty token counts as nothing to do and returns true, not false.
      if (token.label.isEmpty()) return true;
      // Season and episode below 1 are sent as 1.
      HttpResult response = StreamApi.streamRequestWithPeek(contentType, id, Math.max(1, season), Math.max(1, episode), token.label);
      JSONObject body = StreamApi.parseJsonOrEmpty(response.message);
      if (!response.isSuccess() || body.optBoolean("pending")) return false;
      JSONArray servers = body.optJSONArray("servers");
      if (servers == null || servers.length() == 0) return false;
      String origLang = DownloadUtils.langCode(body.optString("origLang"));
      // name, src, type, ",audio languages,", max height, index
      ArrayList<String[]> candidates = new ArrayList<>();
      for (int i = 0; i < servers.length(); i++) {
        JSONObject srv = servers.optJSONObject(i);
        if (srv == null || srv.optString("src").isEmpty()) continue;
        StringBuilder al = new StringBuilder(",");
        JSONObject meta = srv.optJSONObject("meta");
        JSONArray au = meta == null ? null : meta.optJSONArray("audio");
        // The language list looks like ",en,hi,"; a server with no audio list gets the original
        // language. The outer commas let ",xx," match whole codes only.
        if (au == null || au.length() == 0) al.append(origLang).append(',');
        else for (int j = 0; j < au.length(); j++) {
          JSONObject a = au.optJSONObject(j);
          String canon = a == null ? "" : LanguageCodes.detectLanguageCode(a.optString("lang"), a.optString("name"));
          al.append(canon.isEmpty() ? origLang : canon).append(',');
        }
        JSONArray heights = meta == null ? null : meta.optJSONArray("heights");
        int maxHeight = 0;
        if (heights != null) for (int j = 0; j < heights.length(); j++) maxHeight = Math.max(maxHeight, heights.optInt(j));
        candidates.add(new String[]{srv.optString("name"), srv.optString("src"), srv.optString("type", "hls"), al.toString(), String.valueOf(maxHeight), String.valueOf(i)});
      }
      String pinServer = LibraryStore.prefs.getString("p_server", "");
      String pinAudio = LibraryStore.prefs.getString("p_alang", "");
      // With nothing pinned, "hi" is preferred if any server offers it, else the original language
      // unless that is "orig".
      if (pinAudio.isEmpty() && pinServer.isEmpty()) {
        for (String[] c : candidates) if (c[3].contains(",hi,")) { pinAudio = "hi"; break; }
        if (pinAudio.isEmpty() && !"orig".equals(origLang)) pinAudio = origLang;
      }
      TaggedValue option = null;
      if (!pinServer.isEmpty()) {
        // The loop doesn't break, so the last candidate matching the pinned server and audio wins.
        for (String[] c : candidates) if (c[0].equals(pinServer) && (pinAudio.isEmpty() || c[3].contains("," + pinAudio + ","))) {
          option = new TaggedValue(0, c[0], c[1], c[2]);
        }
      }
      if (option == null) {
        ArrayList<String[]> cand = new ArrayList<>();
        // DASH servers are excluded; if the language filter leaves nothing, every non-DASH server
        // is used.
        for (String[] c : candidates) if ((pinAudio.isEmpty() || c[3].contains("," + pinAudio + ",")) && !"dash".equals(c[2])) cand.add(c);
        if (cand.isEmpty()) for (String[] c : candidates) if (!"dash".equals(c[2])) cand.add(c);
        Collections.sort(cand, new SortComparator(1));
        // Race at most three servers of the top candidate's height tier.
        ArrayList<TaggedValue> tier2 = new ArrayList<>();
        // A server with no heights has max height 0, which is tier 0.
        int tier = cand.isEmpty() ? 0 : heightTier(Integer.parseInt(cand.get(0)[4]));
        for (int i = 0; i < cand.size() && tier2.size() < 3; i++) {
          if (heightTier(Integer.parseInt(cand.get(i)[4])) == tier) {
            tier2.add(new TaggedValue(i, cand.get(i)[0], cand.get(i)[1], cand.get(i)[2]));
          }
        }
        // With no candidates the method returns true without prefetching.
        if (tier2.isEmpty()) return true;
        int pick = bestVariantIndex(context, networkKey(context), tier2);
        // -1 (some server unmeasured) takes the first server of the tier, so its speed gets
        // recorded by this prefetch.
        option = tier2.get(pick < 0 ? 0 : pick);
      }
      int height = -1;
      // A missing or non-numeric quality pin gives -1, so the variant is picked by the stored
      // speed or by network type.
      try { height = Integer.parseInt(LibraryStore.prefs.getString("p_q", "")); } catch (Exception ignored) { }
      prefetchAhead(context, option, time, height);
      // The stamp is written after prefetchAhead returns, which swallows its own errors, so a
      // failed prefetch still blocks repeats for 30 minutes.
      recentProbes.put(key, System.currentTimeMillis());
      // Once it holds more than 200 keys the map is emptied entirely.
      if (recentProbes.size() > 200) recentProbes.clear();
      Log.i("CMSpeed", "fetched ahead " + contentType + " " + id + (season > 0 ? " s" + season + "e" + episode : "") + " on " + option.label);
      return true;
    } catch (Exception ignored) { }
    return true;
  }
}
