// Stand-in for the host: a Ruby class variable (@@name).
package org.jetbrains.plugins.ruby.ruby.lang.psi.variables.fields;

public interface RClassVariable extends RField {
  @Override
  default @org.jetbrains.annotations.NotNull String getPrefix() {
    return "@@";
  }
}
