// Stand-in for the host: a Ruby identifier.
package org.jetbrains.plugins.ruby.ruby.lang.psi.variables;

import org.jetbrains.plugins.ruby.ruby.lang.psi.RPsiElement;

public interface RIdentifier extends RPsiElement {

  default boolean isLocalVariable() {
    return false;
  }

  default boolean isParameter() {
    return false;
  }
}
