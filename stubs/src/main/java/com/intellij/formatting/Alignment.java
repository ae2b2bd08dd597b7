// Stand-in for the host: a mark the formatter lines blocks up by; blocks given one instance share a column.
package com.intellij.formatting;

import org.jetbrains.annotations.NotNull;

public abstract class Alignment {
  @NotNull
  public static Alignment createAlignment() {
    return createAlignment(false);
  }

  /** With a backward shift, earlier aligned blocks may move right to meet a later one. */
  @NotNull
  public static Alignment createAlignment(boolean allowBackwardShift) {
    return new Alignment() {
    };
  }
}
