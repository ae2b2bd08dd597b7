// Stand-in for the host: finds the parameter list of a parameter.
package org.jetbrains.plugins.ruby.ruby.lang.psi.impl.controlStructures.methods;

import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.methods.RArgument;
import org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.methods.RArgumentList;

/**
 * Gives the argument's direct parent when that is an RArgumentList, else null.
 */
public final class RArgumentListNavigator {
  private RArgumentListNavigator() {
  }

  public static @Nullable RArgumentList getByArgument(@Nullable RArgument argument) {
    return argument != null && argument.getParent() instanceof RArgumentList list ? list : null;
  }
}
