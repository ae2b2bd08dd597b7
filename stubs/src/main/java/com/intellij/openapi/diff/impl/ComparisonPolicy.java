// Stand-in for the host: how white space counts when two texts are compared.
package com.intellij.openapi.diff.impl;

public class ComparisonPolicy {
  public static final ComparisonPolicy DEFAULT = new ComparisonPolicy(false);

  private final boolean myTrim;

  private ComparisonPolicy(boolean trim) {
    myTrim = trim;
  }

  /** The form of a line that is compared. */
  public String getLineKey(String line) {
    return myTrim ? line.trim() : line;
  }
}
