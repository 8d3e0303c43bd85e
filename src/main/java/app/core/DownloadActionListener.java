/*
 * Taps on the downloads screen, picked by code: 0 delete (asks first), 1 and 5 play a finished
 * download, 2 a tap on an active row (plays the part downloaded so far once a minute is ready),
 * 3 pause a queued or running download or resume/retry a paused or failed one, 4 cancel (asks
 * first).
 */
package app.core;

import android.view.View;

import com.bumptech.glide.manager.g_2;

import online.bravoza.app.DlService;
import online.bravoza.app.DownloadsActivity;

public final class DownloadActionListener implements View.OnClickListener {
    public final DownloadsActivity activity;
    public final DownloadItem item;
    public final int code;

    public DownloadActionListener(DownloadsActivity activity, DownloadItem item, int code) {
        this.activity = activity;
        this.item = item;
        this.code = code;
    }

    @Override
    public final void onClick(View view) {
        DownloadsActivity a = activity;
        DownloadItem d = item;
        String name = d.isSeries() ? d.title + " · S" + d.season + " E" + d.episode : d.title;
        switch (code) {
            case 0:
                com.bumptech.glide.f_2.p(a, "Downloads", "Delete this download?", name, true,
                        new g_2("Delete", true, () -> DownloadIndex.remove(a, d.itemId)),
                        new g_2("Keep", false, null)).show();
                return;
            case 2:
                if (DownloadUtils.estimateHlsDuration(a, d) < 60) return;
                // fall through: play what is on disk
            case 1:
            case 5:
                android.support.v4.media.session.b_2.s(a, d);
                return;
            case 3:
                if (d.state == 0 || d.state == 1) {
                    DownloadIndex.requeue(a, d.itemId);
                    return;
                }
                synchronized (DownloadIndex.class) {
                    d.state = 0;
                    d.error = "";
                    DownloadIndex.saveIndex(a);
                }
                DownloadIndex.scheduleNotify();
                DlService.launch(a);
                return;
            default:
                com.bumptech.glide.f_2.p(a, "Downloads", "Cancel this download?", name, true,
                        new g_2("Cancel download", true, () -> DownloadIndex.remove(a, d.itemId)),
                        new g_2("Keep downloading", false, null)).show();
        }
    }
}
