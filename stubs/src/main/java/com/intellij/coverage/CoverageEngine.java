// Stand-in for the host: the coverage engine of a language.
package com.intellij.coverage;

import org.jetbrains.annotations.NotNull;

public abstract class CoverageEngine {
  public static @NotNull String getEditorTitle() {
    return "Code Coverage";
  }
}
