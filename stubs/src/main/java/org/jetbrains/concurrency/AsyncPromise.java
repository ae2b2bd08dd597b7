// Stand-in for the host: a promise completed later.
package org.jetbrains.concurrency;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.concurrent.CompletableFuture;

public class AsyncPromise<T> implements CancellablePromise<T> {
  private final CompletableFuture<T> myFuture = new CompletableFuture<>();

  public void setResult(@Nullable T result) {
    myFuture.complete(result);
  }

  /** Runs the handler with the result once the promise succeeds (at once if it has). */
  public @NotNull AsyncPromise<T> onSuccess(@NotNull java.util.function.Consumer<? super T> handler) {
    myFuture.thenAccept(handler);
    return this;
  }

  public boolean setError(@NotNull String error) {
    return myFuture.completeExceptionally(new RuntimeException(error));
  }

  public boolean setError(@NotNull Throwable error) {
    return myFuture.completeExceptionally(error);
  }

  @Override
  public T blockingGet(int timeout, @NotNull java.util.concurrent.TimeUnit unit)
    throws java.util.concurrent.TimeoutException, java.util.concurrent.ExecutionException {
    try {
      return myFuture.get(timeout, unit);
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new java.util.concurrent.ExecutionException(e);
    }
  }

  /** Runs the handler once the promise is done: with the result, or with null if it failed. */
  @Override
  public @NotNull AsyncPromise<T> onProcessed(@NotNull java.util.function.Consumer<? super T> handler) {
    myFuture.whenComplete((result, error) -> handler.accept(error == null ? result : null));
    return this;
  }

  /** A promise of the function's result on this promise's result; it fails when this one fails. */
  @Override
  public <R> @NotNull Promise<R> then(@NotNull java.util.function.Function<? super T, ? extends R> done) {
    AsyncPromise<R> result = new AsyncPromise<>();
    myFuture.whenComplete((value, error) -> {
      if (error != null) {
        result.setError(error instanceof java.util.concurrent.CompletionException && error.getCause() != null ? error.getCause() : error);
        return;
      }
      try {
        result.setResult(done.apply(value));
      }
      catch (Throwable t) {
        result.setError(t);
      }
    });
    return result;
  }

  /** A promise that follows the promise the function makes of this one's result; it fails when this one fails. */
  public <R> @NotNull Promise<R> thenAsync(@NotNull java.util.function.Function<? super T, ? extends Promise<R>> done) {
    AsyncPromise<R> result = new AsyncPromise<>();
    onError(result::setError);
    onSuccess(value -> {
      Promise<R> next = done.apply(value);
      next.onError(result::setError);
      next.then(nextValue -> {
        result.setResult(nextValue);
        return null;
      });
    });
    return result;
  }

  @Override
  public @NotNull AsyncPromise<T> onError(@NotNull java.util.function.Consumer<? super Throwable> handler) {
    myFuture.whenComplete((value, error) -> {
      if (error != null) handler.accept(error);
    });
    return this;
  }

  @Override
  public @NotNull State getState() {
    if (!myFuture.isDone()) return State.PENDING;
    return myFuture.isCompletedExceptionally() ? State.REJECTED : State.SUCCEEDED;
  }

  /** Runs the handler with the result once the promise succeeds (at once if it has). */
  @Override
  public @NotNull AsyncPromise<T> done(@NotNull java.util.function.Consumer<? super T> handler) {
    return onSuccess(handler);
  }

  /** Runs the handler with the error once the promise fails (at once if it has). */
  @Override
  public @NotNull AsyncPromise<T> rejected(@NotNull java.util.function.Consumer<? super Throwable> handler) {
    return onError(handler);
  }
}
