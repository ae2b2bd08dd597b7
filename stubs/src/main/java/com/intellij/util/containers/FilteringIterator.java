// Stand-in for the host: filtering helpers of the container utilities.
package com.intellij.util.containers;

import com.intellij.openapi.util.Condition;
import org.jetbrains.annotations.NotNull;

public final class FilteringIterator {
  private FilteringIterator() {
  }

  /** A condition that holds for the instances of the class. */
  public static <T> @NotNull Condition<T> instanceOf(@NotNull Class<?> aClass) {
    return aClass::isInstance;
  }
}
