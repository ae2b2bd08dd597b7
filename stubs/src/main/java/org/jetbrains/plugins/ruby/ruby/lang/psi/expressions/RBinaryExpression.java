// Stand-in for the host: a Ruby binary expression (left op right).
package org.jetbrains.plugins.ruby.ruby.lang.psi.expressions;

import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.ruby.lang.psi.RPsiElement;

public interface RBinaryExpression extends RPsiElement {
  @Nullable RPsiElement getLeftOperand();

  @Nullable RPsiElement getRightOperand();

  /** The operator token. */
  @org.jetbrains.annotations.NotNull com.intellij.psi.PsiElement getOperation();
}
