// Stand-in for the host: a named group of the grammar checker's rules.
package com.intellij.grazie.text;

import org.jetbrains.annotations.NotNull;

public final class RuleGroup {
  public static final RuleGroup LITERALS = new RuleGroup("LITERALS");
  public static final RuleGroup CASING = new RuleGroup("CASING");

  private final String myName;

  public RuleGroup(@NotNull String name) {
    myName = name;
  }

  @Override
  public String toString() {
    return myName;
  }
}
