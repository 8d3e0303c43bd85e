/*
 * Holds a server's host, port, path and token.
 */
package app.core;

public final class ServerInfo {
    public String host;
    public int port;
    public String path;
    public String token;
}
