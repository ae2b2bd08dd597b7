// Stand-in for the host: how severe a reported problem is.
package com.intellij.lang.annotation;

import org.jetbrains.annotations.NotNull;

/**
 * Ranks problem severities by their integer value alone, so ERROR (400) sorts above WARNING (300),
 * which sorts above INFORMATION (10).
 */
public final class HighlightSeverity implements Comparable<HighlightSeverity> {
  public static final HighlightSeverity TEXT_ATTRIBUTES = new HighlightSeverity("TEXT ATTRIBUTES", 5);
  public static final HighlightSeverity INFORMATION = new HighlightSeverity("INFORMATION", 10);
  public static final HighlightSeverity WEAK_WARNING = new HighlightSeverity("WEAK WARNING", 200);
  public static final HighlightSeverity WARNING = new HighlightSeverity("WARNING", 300);
  public static final HighlightSeverity ERROR = new HighlightSeverity("ERROR", 400);

  public final String myName;
  public final int myVal;

  public HighlightSeverity(@NotNull String name, int val) {
    myName = name;
    myVal = val;
  }

  public @NotNull String getName() {
    return myName;
  }

  /** Orders severities by their value: a higher one is more severe. */
  @Override
  public int compareTo(@NotNull HighlightSeverity other) {
    return Integer.compare(myVal, other.myVal);
  }

  @Override
  public String toString() {
    return myName;
  }
}
