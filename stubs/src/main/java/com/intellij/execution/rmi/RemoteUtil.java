// Stand-in for the host: helpers for objects living in another process.
package com.intellij.execution.rmi;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RemoteUtil {
  /** The object as the remote interface (here the objects live in this process). */
  public static <T> @NotNull T castToRemoteNotNull(@NotNull Object object, @NotNull Class<T> clazz) {
    return clazz.cast(object);
  }

  public static <T> T handleRemoteResult(Object value, @NotNull Class<? super T> clazz, @Nullable Object requestor) {
    @SuppressWarnings("unchecked") T result = (T)value;
    return result;
  }
}
