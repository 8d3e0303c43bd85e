/*
 * Pairs an HTTP status code with a message. isSuccess accepts only 200 through 299, so any 3xx,
 * 304 included, counts as not successful.
 */
package app.core;

public final class HttpResult {
    public final int statusCode;
    public final String message;

    public HttpResult(int code, String message) {
        this.statusCode = code;
        this.message = message;
    }

    public final boolean isSuccess() {
        return statusCode >= 200 && statusCode < 300;
    }
}
