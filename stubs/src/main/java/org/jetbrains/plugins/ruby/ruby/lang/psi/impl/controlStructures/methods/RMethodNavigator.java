// Stand-in for the host: finds the method a parameter list belongs to.
package org.jetbrains.plugins.ruby.ruby.lang.psi.impl.controlStructures.methods;

import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.methods.RArgumentList;
import org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.methods.RMethod;

public final class RMethodNavigator {
  private RMethodNavigator() {
  }

  public static @Nullable RMethod getByParameters(@Nullable RArgumentList parameters) {
    return parameters != null && parameters.getParent() instanceof RMethod method ? method : null;
  }
}
