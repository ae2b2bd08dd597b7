// Stand-in for the host: the Ruby plug-in's reader of a module's association calls (finds none here).
package org.jetbrains.plugins.ruby.rails.associations;

import com.intellij.openapi.module.Module;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.associations.Association;
import org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.classes.RClass;

import java.util.Collection;
import java.util.List;

public class AssociationsParser {
  public static @NotNull AssociationsParser getInstance(@NotNull Module module) {
    return new AssociationsParser();
  }

  public @NotNull Collection<Association> getAllAssociations(@NotNull RClass rClass) {
    return List.of();
  }
}
