// Stand-in for the host: a Ruby global variable ($name).
package org.jetbrains.plugins.ruby.ruby.lang.psi.variables;

import com.intellij.psi.PsiNamedElement;

import org.jetbrains.plugins.ruby.ruby.lang.psi.RPsiElement;

public interface RGlobalVariable extends RPsiElement, PsiNamedElement {
  @Override
  @org.jetbrains.annotations.Nullable String getName();

}
