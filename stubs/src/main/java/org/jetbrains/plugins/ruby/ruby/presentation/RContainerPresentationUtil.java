// Stand-in for the host: the Ruby engine's presentation of classes and modules.
package org.jetbrains.plugins.ruby.ruby.presentation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.ruby.lang.psi.holders.RContainer;

public final class RContainerPresentationUtil {
  private RContainerPresentationUtil() {
  }

  public static @NotNull String getContainerNameWithLocation(@NotNull RContainer container, boolean showLocation) {
    return "";
  }
}
