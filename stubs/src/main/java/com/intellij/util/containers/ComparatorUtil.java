// Stand-in for the host: comparison helpers.
package com.intellij.util.containers;

import org.jetbrains.annotations.Nullable;

public final class ComparatorUtil {
  private ComparatorUtil() {
  }

  public static boolean equalsNullable(@Nullable Object a, @Nullable Object b) {
    return a == null ? b == null : a.equals(b);
  }
}
