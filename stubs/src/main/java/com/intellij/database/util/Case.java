// Stand-in for the host: the letter case of identifiers.
package com.intellij.database.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Locale;

public enum Case {
  EXACT, LOWER, UPPER, MIXED;

  /** The case of the text's letters: LOWER or UPPER when all letters agree, MIXED when they differ, null without letters. */
  public static @Nullable Case forString(@Nullable String s) {
    boolean lower = false;
    boolean upper = false;
    if (s != null) {
      for (int i = 0; i < s.length(); i++) {
        char c = s.charAt(i);
        if (Character.isLowerCase(c)) lower = true;
        else if (Character.isUpperCase(c)) upper = true;
      }
    }
    return lower && upper ? MIXED : lower ? LOWER : upper ? UPPER : null;
  }

  public @NotNull String apply(@NotNull String s) {
    return this == LOWER ? s.toLowerCase(Locale.ROOT) : this == UPPER ? s.toUpperCase(Locale.ROOT) : s;
  }
}
