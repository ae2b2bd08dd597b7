// Stand-in for the host: the white space the formatter keeps between two neighbouring blocks.
package com.intellij.formatting;

import org.jetbrains.annotations.NotNull;

public abstract class Spacing {
  /** Between minSpaces and maxSpaces spaces, at least minLineFeeds line breaks, existing breaks and blank lines kept as told. */
  @NotNull
  public static Spacing createSpacing(int minSpaces, int maxSpaces, int minLineFeeds, boolean keepLineBreaks, int keepBlankLines) {
    return new Spacing() {
    };
  }
}
