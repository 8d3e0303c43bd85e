/*
 * Intercepts outgoing requests and sets header values by kind. Kind 0 always sends one fixed
 * User-Agent. Kind 1 reads User-Agent, Referer and Origin from PlayerActivity.activeFoundSource at
 * request time, so the values follow whichever stream info is set when each request goes out.
 */
package app.core;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import online.bravoza.app.PlayerActivity;

import sources.FoundSource;

/**
 * Adds request headers: the app's User-Agent, or the headers of the stream that is playing.
 */
public final class HeaderInterceptor implements Interceptor {
    public final int kind; // 0..1 selects behaviour

    public HeaderInterceptor(int kind) {
        this.kind = kind;
    }

    @Override
    public final Response intercept(Interceptor.Chain chain) throws java.io.IOException {
        switch (kind) {
            case 0: {
                Request.Builder builder = chain.request().newBuilder();
                builder.header("User-Agent", "BravoZaApp/6.3");
                return chain.proceed(builder.build());
            }
            default: {
                FoundSource info = PlayerActivity.activeFoundSource;
                // With no stream info, the request goes on unchanged, without even a User-Agent.
                if (info == null) return chain.proceed(chain.request());
                Request.Builder r = chain.request().newBuilder();
                r.header("User-Agent", (String) info.userAgent);
                // Referer and Origin are added only when non-empty; the live-channel info built in
                // PlayerCallback has an empty origin, so no Origin goes out for those streams.
                if (!((String) info.referer).isEmpty()) r.header("Referer", (String) info.referer);
                if (!((String) info.origin).isEmpty()) r.header("Origin", (String) info.origin);
                return chain.proceed(r.build());
            }
        }
    }
}
