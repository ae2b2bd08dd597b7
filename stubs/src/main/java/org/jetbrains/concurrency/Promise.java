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

  /** Where the promise stands. */
  enum State { PENDING, SUCCEEDED, REJECTED }

  /** Where the promise stands; a promise that is never completed here stays pending. */
  default @org.jetbrains.annotations.NotNull State getState() {
    return State.PENDING;
  }

  default boolean isSucceeded() {
    return getState() == State.SUCCEEDED;
  }

  /** The result, waiting at most the given milliseconds. */
  default T blockingGet(int timeout) throws java.util.concurrent.TimeoutException, java.util.concurrent.ExecutionException {
    return blockingGet(timeout, java.util.concurrent.TimeUnit.MILLISECONDS);
  }

  /** Runs the handler with the error once the promise fails (never here). */
  default @org.jetbrains.annotations.NotNull Promise<T> onError(@org.jetbrains.annotations.NotNull java.util.function.Consumer<? super Throwable> handler) {
    return this;
  }

  /** Runs the handler with the result once the promise succeeds (never here). */
  default @org.jetbrains.annotations.NotNull Promise<T> done(@org.jetbrains.annotations.NotNull java.util.function.Consumer<? super T> handler) {
    return this;
  }

  /** Runs the handler with the error once the promise fails (never here). */
  default @org.jetbrains.annotations.NotNull Promise<T> rejected(@org.jetbrains.annotations.NotNull java.util.function.Consumer<? super Throwable> handler) {
    return this;
  }

  /** A promise that follows the promise the function makes of this one's result; never run here. */
  default <R> @org.jetbrains.annotations.NotNull Promise<R> thenAsync(@org.jetbrains.annotations.NotNull java.util.function.Function<? super T, ? extends Promise<R>> done) {
    return new Promise<R>() {
    };
  }
}
