// Stand-in for the host: operations on scope patterns; this host's patterns carry nothing, so every result is EMPTY.
package com.intellij.sql.dialects;

import com.intellij.database.model.ObjectKind;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Every operation here ignores its arguments and returns TreePattern.EMPTY, so union, intersect,
 * minus and mask never combine any scopes.
 */
public final class TreePatternUtils {
  private TreePatternUtils() {
  }

  public static @NotNull TreePattern union(@NotNull Iterable<? extends TreePattern> patterns) {
    return TreePattern.EMPTY;
  }

  public static @NotNull TreePattern union(@NotNull TreePattern a, @NotNull TreePattern b) {
    return TreePattern.EMPTY;
  }

  public static @NotNull TreePattern intersect(@NotNull TreePattern a, @NotNull TreePattern b) {
    return TreePattern.EMPTY;
  }

  public static @NotNull TreePattern minus(@NotNull TreePattern a, @NotNull TreePattern b) {
    return TreePattern.EMPTY;
  }

  public static @NotNull TreePattern mask(@NotNull TreePattern pattern, ObjectKind @NotNull [] kinds, boolean @NotNull [] mask, boolean flag) {
    return TreePattern.EMPTY;
  }
}
