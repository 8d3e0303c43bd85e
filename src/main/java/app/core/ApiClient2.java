/*
 * Player-server side of the TMDB client. skipMovieIds holds movie ids that MediaItem.isUpcoming
 * treats as not yet out ("coming soon") whatever their release date says.
 */
package app.core;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ApiClient2 {
    public static final Set<Integer> skipMovieIds = ConcurrentHashMap.newKeySet();
}
