/*
 * One person as the person screen shows it: profile facts (strings are never null, empty when
 * unknown) and the movies and series they are credited in, newest first.
 */
package core;

import java.util.ArrayList;

import app.core.MediaItem;

public final class PersonDetails {
    public String name;
    public String department;
    public String profilePath;
    public String birthday;
    public String deathday;
    public String birthplace;
    public String biography;
    public ArrayList<MediaItem> movies;
    public ArrayList<MediaItem> series;
}
