// Stand-in for the host: the Ruby engine's presentation of methods.
package org.jetbrains.plugins.ruby.ruby.presentation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.methods.RMethod;

public final class RMethodPresentationUtil {
  private RMethodPresentationUtil() {
  }

  public static @NotNull String formatName(@NotNull RMethod method, int options) {
    return "";
  }
}
