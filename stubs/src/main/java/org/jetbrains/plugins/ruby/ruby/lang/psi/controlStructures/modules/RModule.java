// Stand-in for the host: the Ruby PSI of a module definition.
package org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.modules;

import org.jetbrains.plugins.ruby.ruby.lang.psi.holders.RConstantHolder;
import org.jetbrains.plugins.ruby.ruby.lang.psi.holders.RContainer;

public interface RModule extends RContainer, RConstantHolder {

  /** The module's name inside the classes and modules around it. */
  default @org.jetbrains.annotations.NotNull org.jetbrains.plugins.ruby.ruby.codeInsight.symbols.fqn.FQN getFQNWithNesting() {
    return org.jetbrains.plugins.ruby.ruby.codeInsight.symbols.fqn.FQN.INVALID;
  }

  default @org.jetbrains.annotations.Nullable com.intellij.psi.PsiElement getModuleName() {
    return null;
  }
}
