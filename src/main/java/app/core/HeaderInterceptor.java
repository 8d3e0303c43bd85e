/*
 * Intercepts outgoing requests and sets header values by kind. Kind 0 always sends one fixed
 * User-Agent. Kind 1 reads User-Agent, Referer and Origin from PlayerActivity.sourceInfo at
 * request time, so the values follow whichever stream info is set when each request goes out.
 */
package app.core;

import E1.r_2;
import E1.w_2;
import E1.z_2;

import J1.g_2;

import online.bravoza.app.PlayerActivity;

import stream.AppConstants;

/**
 * Adds request headers: the app's User-Agent, or the headers of the stream that is playing.
 */
public final class HeaderInterceptor implements r_2 {
    public final int kind; // 0..1 selects behaviour

    public HeaderInterceptor(int kind) {
        this.kind = kind;
    }

    @Override
    public final z_2 a(g_2 chain) {
        switch (kind) {
            case 0: {
                w_2 builder = chain.e.j();
                builder.c("User-Agent", "BravoZaApp/6.3");
                return chain.b(builder.b());
            }
            default: {
                AppConstants info = PlayerActivity.sourceInfo;
                // With no stream info, the request goes on unchanged, without even a User-Agent.
                if (info == null) return chain.b(chain.e);
                w_2 r = chain.e.j();
                r.c("User-Agent", (String) info.userAgent);
                // Referer and Origin are added only when non-empty; the live-channel info built in
                // PlayerCallback has an empty origin, so no Origin goes out for those streams.
                if (!((String) info.referer).isEmpty()) r.c("Referer", (String) info.referer);
                if (!((String) info.origin).isEmpty()) r.c("Origin", (String) info.origin);
                return chain.b(r.b());
            }
        }
    }
}
