/*
 * Callback that receives a failure together with the key it belongs to.
 */
package app.core;

public interface ErrorCallback {
    void onError(Object key, Exception error);
}
