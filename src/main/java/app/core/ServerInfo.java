/*
 * Holds one cast member of a title: name, person id, profile image path and character.
 */
package app.core;

public final class ServerInfo {
    public String name;
    public int id;
    public String profilePath;
    public String character;
}
