/*
 * Takes a JavaScript string result and strips its quotes. If it is an http URL that is not .m3u8
 * or an ad slot, and no fallback exists yet, it becomes the session's mp4 fallback without its
 * fragment, with the page URL as referer. TaskDispatcher code 19 is then scheduled 8 seconds
 * later.
 */
package app.core;

import android.webkit.ValueCallback;

import app.dispatch.TaskDispatcher;
import support.SessionHolder;

public final class UrlCallback implements ValueCallback {

    public final SessionHolder owner;

    public UrlCallback(SessionHolder owner) {
        this.owner = owner;
    }

    @Override
    public void onReceiveValue(Object value) {
        String result = (String) value;
        String url = result != null ? result.replace("\"", "") : "";
        if (url.startsWith("http") && !url.contains(".m3u8")
                && !StreamSearcher.adSlotPattern.matcher(url).find()
                && ((StreamSearch) owner.session).fallbackResult == null) {
            StreamSearch search = (StreamSearch) owner.session;
            search.fallbackResult = search.buildResult(url.split("#")[0], "mp4", ((StreamSearch) owner.session).webView.getUrl(), null, ((StreamSearch) owner.session).userAgent);
            ((StreamSearch) owner.session).owner.handler.postDelayed(new TaskDispatcher(owner, 19), 8000);
        }
    }
}
