/*
 * A single-method callback that produces a value from a DhtClient.
 */
package app.core;

public interface Loader {
    Object load(DhtClient dhtClient);
}
