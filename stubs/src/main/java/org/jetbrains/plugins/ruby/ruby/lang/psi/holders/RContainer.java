// Stand-in for the host: a Ruby PSI element that holds declarations (class, module, method, file).
package org.jetbrains.plugins.ruby.ruby.lang.psi.holders;

import com.intellij.psi.PsiElement;

public interface RContainer extends PsiElement {

  default @org.jetbrains.annotations.Nullable RContainer getParentContainer() {
    return null;
  }
}
