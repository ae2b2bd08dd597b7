package com.intellij.lang.javascript.frameworks.modules;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A module name pattern with at most one wildcard, e.g. {@code "foo/*"} or {@code "*.css"}; without a wildcard it
 * matches only its own text.
 */
public final class JSModulePattern {
  private final String myPattern;
  private final int myStarIndex;

  JSModulePattern(@NotNull String pattern) {
    myPattern = pattern;
    myStarIndex = pattern.indexOf('*');
  }

  @NotNull
  public String getPattern() {
    return myPattern;
  }

  /** The text before the wildcard (the whole pattern when there is none). */
  @NotNull
  String getPrefix() {
    return myStarIndex < 0 ? myPattern : myPattern.substring(0, myStarIndex);
  }

  /** The text the wildcard stands for in the path (empty for a pattern without one), or null when the path does not match. */
  @Nullable
  String match(@NotNull String path) {
    if (myStarIndex < 0) return myPattern.equals(path) ? "" : null;
    String prefix = getPrefix();
    String suffix = myPattern.substring(myStarIndex + 1);
    if (path.length() < prefix.length() + suffix.length() || !path.startsWith(prefix) || !path.endsWith(suffix)) return null;
    return path.substring(prefix.length(), path.length() - suffix.length());
  }

  boolean hasWildcard() {
    return myStarIndex >= 0;
  }
}
