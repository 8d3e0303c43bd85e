/*
 * Counts started activities in App.screenMode and frees each activity's entry in
 * GridLayouts.viewPools when it is destroyed. Only the changes from 0 to 1 and from 1 to 0 act:
 * they queue VisibilityRunnable on App.fastExecutor as foreground or background.
 */
package app.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import online.bravoza.app.App;

import androidx.recyclerview.widget.RecyclerView;

public final class AppLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    public final App app;

    public AppLifecycleCallbacks(App app) {
        this.app = app;
    }

    @Override
    public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public final void onActivityDestroyed(Activity activity) {
        // Removing by activity key means a later destroy of the same activity finds nothing and
        // releases nothing.
        RecyclerView.RecycledViewPool record = (RecyclerView.RecycledViewPool) GridLayouts.viewPools.remove(activity);
        if (record != null) {
            record.clear();
        }
    }

    @Override
    public final void onActivityPaused(Activity activity) {
    }

    @Override
    public final void onActivityResumed(Activity activity) {
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public final void onActivityStarted(Activity activity) {
        int i = App.screenMode;
        App.screenMode = i + 1;
        // i is the count before this start, so only the first started activity triggers the
        // foreground job.
        if (i == 0) {
            App.fastExecutor.execute(new VisibilityRunnable(this, 0));
        }
    }

    @Override
    public final void onActivityStopped(Activity activity) {
        int i = App.screenMode - 1;
        App.screenMode = i;
        // Here i is the count after the decrement, so zero means no started activity remains.
        if (i == 0) {
            App.fastExecutor.execute(new VisibilityRunnable(this, 1));
        }
    }
}
