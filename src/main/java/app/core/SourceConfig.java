/*
 * Holds one source's name, type, URL, URL lists and index.
 */
package app.core;

import java.util.ArrayList;

public final class SourceConfig {
   public String name = "";
   public String type = "hls";
   public String url = "";
   public final ArrayList urls = new ArrayList<>();
   public final ArrayList bitrates = new ArrayList<>();
   public final ArrayList headers = new ArrayList<>();
   public int index;

   public final int maxBitrate() {
      int max = 0;
      // Empty bitrates gives 0; entries must be Integer or the cast in the loop fails.
      for (Integer bitrate : (ArrayList<Integer>) bitrates) { max = Math.max(max, bitrate.intValue()); }
      return max;
   }
}
