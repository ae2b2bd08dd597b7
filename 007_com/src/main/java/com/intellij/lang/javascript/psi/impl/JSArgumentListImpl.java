/*
 * PSI for an argument list whose arguments are its expression children.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.psi.util.PsiTreeUtil;
import org.jetbrains.annotations.NotNull;

/** The node of JSArgumentList in the JavaScript tree. */
public class JSArgumentListImpl extends JSElementImpl implements JSArgumentList {
  public JSArgumentListImpl(@NotNull ASTNode node) {
    super(node);
  }

  @Override
  public JSExpression[] getArguments() {
    // Direct JSExpression children in source order. Commas and parentheses are not expressions and
    // are skipped, so `f()` gives an empty array.
    return PsiTreeUtil.getChildrenOfTypeAsList(this, JSExpression.class).toArray(new JSExpression[0]);
  }
}
