/*
 * UI-thread callback whose kind picks the job. Kind 5 receives the person that CacheCleaner kind 3
 * loaded: it stores it on the PersonActivity and builds the page. With no person it replaces the
 * spinner with an error line and a "Try again" button, whose tap (this listener again) shows the
 * spinner and loads once more.
 */
package task;

import android.view.View;
import android.widget.TextView;

import app.core.ErrorCallback;
import app.updater.ViewFactory;
import core.PersonDetails;
import online.bravoza.app.App;
import online.bravoza.app.PersonActivity;
import online.bravoza.app.R;

public final class ProgressView implements ErrorCallback, View.OnClickListener {
    public final int id;
    public final int kind;
    public final PersonActivity activity;

    public ProgressView(int id, int kind, PersonActivity activity) {
        this.id = id;
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onError(Object result, Exception error) {
        switch (this.kind) {
            case 5: {
                PersonActivity a = this.activity;
                if (result != null) {
                    a.person = (PersonDetails) result;
                    a.buildContent();
                    return;
                }
                a.container.removeAllViews();
                TextView text = ViewFactory.bodyText(a, 15, 0xFF8F96A9, App.mediumFont);
                text.setText("Couldn't load this page. Check your connection and try again.");
                a.container.addView(text);
                View retry = ViewFactory.button(a, "Try again", R.drawable.ic_retry, true);
                retry.setOnClickListener(this);
                a.container.addView(retry, ViewFactory.marginParams(-2, ViewFactory.dp(a, 46), 0, ViewFactory.dp(a, 18), 0, 0));
                a.adapter.notifyDataSetChanged();
                return;
            }
        }
    }

    @Override
    public final void onClick(View view) {
        PersonActivity a = this.activity;
        a.showStatus(a.getIntent().getStringExtra("name"));
        App.runOnWorker(a, new CacheCleaner(this.id, 3), new ProgressView(this.id, 5, a));
    }
}
