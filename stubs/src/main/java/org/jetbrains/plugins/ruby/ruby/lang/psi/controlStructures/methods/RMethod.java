// Stand-in for the host: the Ruby PSI of a method definition.
package org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.methods;

import org.jetbrains.plugins.ruby.ruby.lang.psi.holders.RContainer;

public interface RMethod extends RContainer, org.jetbrains.plugins.ruby.ruby.lang.psi.RPsiElement, com.intellij.psi.PsiNamedElement,
                                 com.intellij.psi.PsiNameIdentifierOwner {
  default @org.jetbrains.annotations.NotNull java.util.List<ArgumentInfo> getArgumentInfos() {
    return java.util.List.of();
  }

  /**
   * Null in this stub; a Ruby plugin method definition gives its name.
   */
  @Override
  default @org.jetbrains.annotations.Nullable String getName() {
    return null;
  }

  @Override
  default @org.jetbrains.annotations.Nullable com.intellij.psi.PsiElement getNameIdentifier() {
    return null;
  }

  default @org.jetbrains.annotations.Nullable RArgumentList getArgumentList() {
    return null;
  }

  default @org.jetbrains.annotations.Nullable com.intellij.psi.PsiElement getMethodName() {
    return null;
  }
}
