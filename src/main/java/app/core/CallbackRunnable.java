/*
 * Carries a finished value and error as a Runnable and, when run, hands both to the callback's
 * onError.
 */
package app.core;

import android.app.Activity;

/**
 * Delivers a result to a callback unless its activity is finishing or destroyed.
 * The {@code kind} field selects the operation.
 */
public final class CallbackRunnable implements Runnable {
    public final int kind;
    public final Activity activity;
    public final ErrorCallback callback;
    public final Object value;
    public final Exception error;

    public CallbackRunnable(Activity activity, ErrorCallback callback, Object value, Exception error, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.callback = callback;
        this.value = value;
        this.error = error;
    }

    @Override
    public final void run() {
        Exception e = error;
        Object v = value;
        ErrorCallback cb = callback;
        Activity a = activity;
        switch (kind) {
            case 0 -> {
                // A null activity always gets the result; otherwise a finishing or destroyed
                // activity drops it, so the callback never runs against a screen that is going
                // away.
                if (a == null || (!a.isFinishing() && !a.isDestroyed())) cb.onError(v, e);
            }
            default -> {
                if (a == null || (!a.isFinishing() && !a.isDestroyed())) cb.onError(v, e);
            }
        }
    }
}
