/*
 * The app's node in the DHT over which installs share the streams they found. instance is the
 * running node (null while none runs; read under the class lock); activeKey is the title key
 * ("movie:ID" or "tv:ID:S:E") the player is looking for right now, or null.
 */
package app.core;

public final class DhtNode {
    public static DhtNode instance;
    public static volatile String activeKey;
    // When the player started looking for activeKey.
    public static volatile long lastTokenTime;
}
