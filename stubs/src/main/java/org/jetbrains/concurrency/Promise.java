// Stand-in for the host: a result that may come later.
package org.jetbrains.concurrency;

public interface Promise<T> {
  /** The result, waiting at most the given time. */
  default T blockingGet(int timeout, @org.jetbrains.annotations.NotNull java.util.concurrent.TimeUnit unit)
    throws java.util.concurrent.TimeoutException, java.util.concurrent.ExecutionException {
    throw new java.util.concurrent.TimeoutException();
  }
}
