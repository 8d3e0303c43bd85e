/*
 * Reports cancellation only when the stored value is a CancelledFailure instance.
 */
package cancellation;

public final class CancelAwareFuture extends BaseFuture {
   @Override
   public final boolean isCancelled() {
      return this.value instanceof CancelledFailure;
   }
}
