// Stand-in for the host: promise helpers.
package org.jetbrains.concurrency;

import com.intellij.openapi.util.ActionCallback;
import org.jetbrains.annotations.NotNull;

public final class Promises {
  private Promises() {
  }

  /** A promise that has failed with the error. */
  public static <T> @NotNull Promise<T> rejectedPromise(@NotNull String error) {
    AsyncPromise<T> promise = new AsyncPromise<>();
    promise.setError(error);
    return promise;
  }

  /** A promise that has failed with the error. */
  public static <T> @NotNull Promise<T> rejectedPromise(@NotNull Throwable error) {
    return rejectedPromise(String.valueOf(error));
  }

  /** A promise that has succeeded with no value. */
  public static <T> @NotNull Promise<T> resolvedPromise() {
    AsyncPromise<T> promise = new AsyncPromise<>();
    promise.setResult(null);
    return promise;
  }

  /** A promise that has succeeded with the value. */
  public static <T> @NotNull Promise<T> resolvedPromise(T value) {
    AsyncPromise<T> promise = new AsyncPromise<>();
    promise.setResult(value);
    return promise;
  }

  /** A promise of the callback's outcome. */
  public static @NotNull Promise<Object> toPromise(@NotNull ActionCallback callback) {
    return new Promise<>() {
    };
  }
}
