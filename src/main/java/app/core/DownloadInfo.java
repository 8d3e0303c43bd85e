/*
 * Mutable state for one download: progress and failure flags, file and name.
 */
package app.core;

import java.io.File;

public final class DownloadInfo {
    public boolean inProgress;
    public boolean failed;
    public File file;
    public String fileName;
}
