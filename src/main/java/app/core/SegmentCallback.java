/*
 * Single callback whose onComplete takes no arguments and returns nothing.
 */
package app.core;

public interface SegmentCallback {

    void onComplete();
}
