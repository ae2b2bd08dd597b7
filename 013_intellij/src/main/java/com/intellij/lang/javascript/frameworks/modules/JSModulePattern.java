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

  private final boolean myCanStartWith;

  JSModulePattern(@NotNull String pattern) {
    this(pattern, false);
  }

  /** With canStartWith a pattern without a wildcard also matches paths below it ("foo" matches "foo/bar", standing for "/bar"). */
  JSModulePattern(@NotNull String pattern, boolean canStartWith) {
    myPattern = pattern;
    myStarIndex = pattern.indexOf('*');
    myCanStartWith = canStartWith;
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
    if (myStarIndex < 0) {
      if (myCanStartWith && path.startsWith(myPattern + "/")) return path.substring(myPattern.length());
      return myPattern.equals(path) ? "" : null;
    }
    String prefix = getPrefix();
    String suffix = myPattern.substring(myStarIndex + 1);
    if (path.length() < prefix.length() + suffix.length() || !path.startsWith(prefix) || !path.endsWith(suffix)) return null;
    return path.substring(prefix.length(), path.length() - suffix.length());
  }

  boolean hasWildcard() {
    return myStarIndex >= 0;
  }
}
