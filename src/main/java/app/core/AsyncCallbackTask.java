/*
 * Runs a ThrowingCallable on the current thread and hands its outcome to the main thread. Whatever
 * run returns or throws is captured rather than propagated. It is posted through App.mainHandler
 * inside a CallbackRunnable along with the activity and callback. The mode is only forwarded to
 * CallbackRunnable, and both branches otherwise do the same work.
 */
package app.core;

import android.app.Activity;

import online.bravoza.app.App;

public final class AsyncCallbackTask implements Runnable {
    public final int mode;
    public final ThrowingCallable task;
    public final Activity activity;
    public final ErrorCallback callback;

    public AsyncCallbackTask(ThrowingCallable task, Activity activity, ErrorCallback callback, int mode) {
        this.mode = mode;
        this.task = task;
        this.activity = activity;
        this.callback = callback;
    }

    public final void run() {
        ThrowingCallable c = this.task;
        switch (this.mode) {
            case 0: {
                Exception error = null;
                Object result = null;
                try {
                    // On success error stays null, and on an exception result stays null. So the
                    // callback sees exactly one of them, unless run itself returned null.
                    result = c.run();
                    error = null;
                } catch (Exception e) {
                    error = e;
                }
                App.mainHandler.post(new CallbackRunnable(this.activity, this.callback, result, error, 0));
                return;
            }
            default: {
                Exception error = null;
                Object result = null;
                try {
                    result = c.run();
                    error = null;
                } catch (Exception e) {
                    error = e;
                }
                App.mainHandler.post(new CallbackRunnable(this.activity, this.callback, result, error, 1));
                return;
            }
        }
    }
}
