// Stand-in for the host: the Ruby plug-in's model class that associations start from or point to.
package org.jetbrains.plugins.ruby.associations;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.classes.RClass;

import java.util.List;

public interface AssociatedItem {
  @NotNull RClass getRClass();

  @NotNull List<Association> getAssociations();
}
