// Stand-in for the host: a Ruby instance or class variable.
package org.jetbrains.plugins.ruby.ruby.lang.psi.variables.fields;

import com.intellij.psi.PsiNameIdentifierOwner;
import com.intellij.psi.PsiNamedElement;

import org.jetbrains.plugins.ruby.ruby.lang.psi.RPsiElement;

public interface RField extends RPsiElement, PsiNamedElement, PsiNameIdentifierOwner {
  @Override
  @org.jetbrains.annotations.Nullable String getName();

  /** The sigil before the name: "@" or "@@". */
  @org.jetbrains.annotations.NotNull String getPrefix();

}
