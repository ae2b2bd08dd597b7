// Stand-in for the host: a comma-separated list of Ruby expressions (call arguments).
package org.jetbrains.plugins.ruby.ruby.lang.psi.expressions;

import org.jetbrains.plugins.ruby.ruby.lang.psi.RPsiElement;

public interface RListOfExpressions extends RPsiElement {

  default @org.jetbrains.annotations.NotNull java.util.List<org.jetbrains.plugins.ruby.ruby.lang.psi.RPsiElement> getElements() {
    return com.intellij.psi.util.PsiTreeUtil.getChildrenOfTypeAsList(this, org.jetbrains.plugins.ruby.ruby.lang.psi.RPsiElement.class);
  }
}
