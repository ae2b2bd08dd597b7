/*
 * PSI for a conditional-compile variable reference whose only logic is finding its reference
 * expression child.
 */
package com.intellij.lang.javascript.psi.ecmal4.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.ecmal4.JSConditionalCompileVariableReference;
import com.intellij.lang.javascript.psi.impl.JSElementImpl;
import com.intellij.psi.util.PsiTreeUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The node of JSConditionalCompileVariableReference in the JavaScript tree. */
public class JSConditionalCompileVariableReferenceImpl extends JSElementImpl implements JSConditionalCompileVariableReference {
  public JSConditionalCompileVariableReferenceImpl(@NotNull ASTNode node) {
    super(node);
  }

  @Override
  public @Nullable JSReferenceExpression getExpression() {
    // Looks only at direct children and returns the first JSReferenceExpression, or null when
    // there is none, as in incomplete code.
    return PsiTreeUtil.getChildOfType(this, JSReferenceExpression.class);
  }
}
