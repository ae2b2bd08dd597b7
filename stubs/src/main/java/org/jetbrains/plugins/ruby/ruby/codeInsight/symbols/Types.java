// Stand-in for the host: sets of Ruby symbol kinds (Ruby engine); empty here.
package org.jetbrains.plugins.ruby.ruby.codeInsight.symbols;

import java.util.Set;

public final class Types {
  public static final Set<Type> MODULE_OR_CLASS_OR_CONSTANT = Set.of();

  private Types() {
  }
}
