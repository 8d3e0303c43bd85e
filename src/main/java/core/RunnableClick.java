/*
 * A click listener that runs a Runnable. Kind 0 is a home section's "See all", kind 1 a row of a
 * player panel, kind 11 the dismiss button of the Telegram prompt; all just run their action.
 */
package core;

import android.view.View;

public final class RunnableClick implements View.OnClickListener {
    public final Runnable action;
    public final int kind;

    public RunnableClick(Runnable action, int kind) {
        this.action = action;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        action.run();
    }
}
