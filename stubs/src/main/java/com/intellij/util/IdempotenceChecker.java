// Stand-in for the host: checks that recomputed cached values are equivalent (here: no check).
package com.intellij.util;

import com.intellij.openapi.util.Computable;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class IdempotenceChecker {
  private IdempotenceChecker() {
  }

  public static <T> void checkEquivalence(@Nullable T existing, @Nullable T fresh, @NotNull Class<?> providerClass,
                                          @Nullable Computable<? extends T> recomputeValue) {
  }
}
