// Stand-in for the host: a Ruby instance variable (@name).
package org.jetbrains.plugins.ruby.ruby.lang.psi.variables.fields;

public interface RInstanceVariable extends RField {
  @Override
  default @org.jetbrains.annotations.NotNull String getPrefix() {
    return "@";
  }
}
