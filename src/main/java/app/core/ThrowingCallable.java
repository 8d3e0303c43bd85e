/*
 * Callback whose run() returns a value and may throw any exception.
 */
package app.core;

public interface ThrowingCallable {
    Object run() throws Exception;
}
