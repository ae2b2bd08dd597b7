// Stand-in for the host: shades of gray.
package com.intellij.ui;

import org.jetbrains.annotations.NotNull;

import java.awt.Color;

public final class Gray extends Color {
  private Gray(int level) {
    super(level, level, level);
  }

  /** The gray whose red, green and blue are all the level (0..255). */
  public static @NotNull Gray get(int level) {
    return new Gray(level);
  }
}
