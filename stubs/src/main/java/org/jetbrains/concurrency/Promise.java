// Stand-in for the host: a result that may come later.
package org.jetbrains.concurrency;

public interface Promise<T> {
  /** A promise that has succeeded with the value. */
  static <T> @org.jetbrains.annotations.NotNull Promise<T> resolve(T value) {
    return Promises.resolvedPromise(value);
  }

  /** The result, waiting at most the given time. */
  default T blockingGet(int timeout, @org.jetbrains.annotations.NotNull java.util.concurrent.TimeUnit unit)
    throws java.util.concurrent.TimeoutException, java.util.concurrent.ExecutionException {
    throw new java.util.concurrent.TimeoutException();
  }

  /** Runs the handler with the result once the promise is done, with null if it failed (never here). */
  default @org.jetbrains.annotations.NotNull Promise<T> onProcessed(@org.jetbrains.annotations.NotNull java.util.function.Consumer<? super T> handler) {
    return this;
  }

  /** A promise of the function's result on this promise's result; never run here. */
  default <R> @org.jetbrains.annotations.NotNull Promise<R> then(@org.jetbrains.annotations.NotNull java.util.function.Function<? super T, ? extends R> done) {
    return new Promise<R>() {
    };
  }
}
