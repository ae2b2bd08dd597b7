// Stand-in for the host: the Ruby PSI of a class definition.
package org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.classes;

import org.jetbrains.plugins.ruby.ruby.lang.psi.holders.RConstantHolder;
import org.jetbrains.plugins.ruby.ruby.lang.psi.holders.RContainer;

public interface RClass extends RContainer, RConstantHolder {

  default String getName() {
    return null;
  }

  default org.jetbrains.plugins.ruby.ruby.codeInsight.symbols.fqn.FQN getFQN() {
    return org.jetbrains.plugins.ruby.ruby.codeInsight.symbols.fqn.FQN.INVALID;
  }

  /** The class's name inside the classes and modules around it. */
  default org.jetbrains.plugins.ruby.ruby.codeInsight.symbols.fqn.FQN getFQNWithNesting() {
    return getFQN();
  }

  default @org.jetbrains.annotations.Nullable com.intellij.psi.PsiElement getClassName() {
    return null;
  }

  /** The methods the class defines; the stand-in PSI has none. */
  default @org.jetbrains.annotations.NotNull java.util.List<org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.methods.RMethod> getMethods() {
    return java.util.List.of();
  }
}
