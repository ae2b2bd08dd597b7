// Stand-in for the host: the Ruby plug-in's Rails association helpers (nothing resolves here).
package org.jetbrains.plugins.ruby.rails.associations;

import org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.classes.RClass;
import org.jetbrains.plugins.ruby.ruby.lang.psi.methodCall.RCall;

import java.util.Collection;
import java.util.List;

public final class AssociationsUtil {
  /** The model classes an association call refers to. */
  public static @org.jetbrains.annotations.NotNull Collection<RClass> resolveToModels(@org.jetbrains.annotations.NotNull RCall association) {
    return List.of();
  }
}
