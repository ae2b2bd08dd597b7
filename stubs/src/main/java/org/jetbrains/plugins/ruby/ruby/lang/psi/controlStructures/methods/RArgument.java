// Stand-in for the host: a parameter in a Ruby method or block definition.
package org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.methods;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.ruby.lang.psi.RPsiElement;

public interface RArgument extends RPsiElement, PsiNamedElement {
  @Override
  @NotNull String getName();

  @NotNull ArgumentInfo.Type getType();

  /** The name after a sigil (*, **, &amp;); null for an anonymous one. */
  @Nullable PsiElement getIdentifier();

  default @NotNull ArgumentInfo getArgumentInfo() {
    return new ArgumentInfo(getName(), getType());
  }
}
