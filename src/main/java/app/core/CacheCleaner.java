/*
 * Sizes and clean-up of the download folder. sizeOf and deleteRecursive walk a folder tree;
 * cleanIfDue, run by the periodic check at most once a day, removes item folders the index no
 * longer lists and leftover .part files of downloads that are not running.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.HashSet;

public final class CacheCleaner {
    /** Set while the image cache is being warmed (TaskRunner 26). */
    public static volatile boolean warming;

    public static long sizeOf(File file) {
        if (file.isFile()) return file.length();
        long total = 0;
        File[] children = file.listFiles();
        if (children != null) for (File child : children) total += sizeOf(child);
        return total;
    }

    public static void deleteRecursive(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteRecursive(child);
        file.delete();
    }

    public static void cleanIfDue(Context ctx) {
        SharedPreferences prefs = com.bumptech.glide.e_2.t(ctx);
        long now = System.currentTimeMillis();
        if (now - prefs.getLong("dl_cleaned", 0L) < 24 * 60 * 60 * 1000L) return;
        prefs.edit().putLong("dl_cleaned", now).apply();
        HashSet<String> kept = new HashSet<>();
        HashSet<String> running = new HashSet<>(DownloadUtils.activeTitles);
        for (DownloadItem d : DownloadIndex.getItems(ctx)) {
            File dir = DownloadIndex.itemFile(ctx, d);
            kept.add(dir.getName());
            if (!running.contains(d.itemId)) deleteParts(dir);
        }
        File[] dirs = DownloadIndex.getDownloadDir(ctx).listFiles();
        if (dirs == null) return;
        for (File dir : dirs) {
            if (dir.isDirectory() && !kept.contains(dir.getName())) deleteRecursive(dir);
        }
    }

    public static void deleteParts(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteParts(child);
        else if (file.getName().endsWith(".part")) file.delete();
    }
}
