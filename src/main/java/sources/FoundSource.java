/*
 * A stream found outside the app's own server list (on the phone, from a peer, or a public live
 * channel): where it plays from and the headers its requests must carry. HeaderInterceptor kind 1
 * sends userAgent, referer and origin for the source that is playing.
 */
package sources;

import java.util.List;

public final class FoundSource {
    public String name;
    public String url;
    public String type;
    public String referer;
    public String origin;
    public String userAgent;
    public List subtitles;
}
