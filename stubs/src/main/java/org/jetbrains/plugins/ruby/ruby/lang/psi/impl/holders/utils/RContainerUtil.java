// Stand-in for the host: the Ruby plug-in's helpers over declaration holders.
package org.jetbrains.plugins.ruby.ruby.lang.psi.impl.holders.utils;

import org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.classes.RClass;
import org.jetbrains.plugins.ruby.ruby.lang.psi.holders.RContainer;
import org.jetbrains.annotations.NotNull;

import java.util.List;

public final class RContainerUtil {
  /** The classes declared directly in the holder (none here). */
  public static @NotNull List<RClass> getTopLevelClasses(@NotNull RContainer container) {
    return List.of();
  }
}
