/*
 * A WebView download listener whose callback does nothing, so download requests from pages are
 * ignored.
 */
package app.core;

import android.webkit.DownloadListener;

public final class NoOpDownloadListener implements DownloadListener {
    @Override // android.webkit.DownloadListener
    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
    }
}
