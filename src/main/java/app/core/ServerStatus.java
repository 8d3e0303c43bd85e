/*
 * Plain record for one host: its measured latency and the times of its last check and last
 * failure.
 */
package app.core;

public final class ServerStatus {
    public String host;
    public long latencyMs;
    public long checkedAt;
    public long failedAt;
}
