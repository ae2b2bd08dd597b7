// Stand-in for the host: icon transformations (the stand-in paints nothing, so it hands the icon back as it is).
package com.intellij.util;

import javax.swing.Icon;
import org.jetbrains.annotations.NotNull;

public final class IconUtil {
  private IconUtil() {
  }

  /** The icon in grey. */
  public static @NotNull Icon desaturate(@NotNull Icon icon) {
    return icon;
  }
}
