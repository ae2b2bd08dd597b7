// Stand-in for the host: how strongly the editor shows an inspection's problems.
package com.intellij.codeHighlighting;

import org.jetbrains.annotations.NotNull;

public final class HighlightDisplayLevel {
  public static final HighlightDisplayLevel ERROR = new HighlightDisplayLevel("ERROR");
  public static final HighlightDisplayLevel WARNING = new HighlightDisplayLevel("WARNING");
  public static final HighlightDisplayLevel WEAK_WARNING = new HighlightDisplayLevel("WEAK_WARNING");

  private final String myName;

  private HighlightDisplayLevel(@NotNull String name) {
    myName = name;
  }

  /** The severity of problems shown at this level. */
  public @NotNull com.intellij.lang.annotation.HighlightSeverity getSeverity() {
    return this == ERROR ? com.intellij.lang.annotation.HighlightSeverity.ERROR
         : this == WEAK_WARNING ? com.intellij.lang.annotation.HighlightSeverity.WEAK_WARNING
         : com.intellij.lang.annotation.HighlightSeverity.WARNING;
  }

  @Override
  public String toString() {
    return myName;
  }
}
