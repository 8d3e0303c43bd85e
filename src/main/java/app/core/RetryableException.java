/*
 * Checked exception that carries a message and a flag marking it retryable.
 */
package app.core;

public final class RetryableException extends Exception {
    public final boolean retryable;

    public RetryableException(String message, boolean retryable) {
        super(message);
        this.retryable = retryable;
    }
}
