/*
 * Stands for a block in the JavaScript tree and gives its statements in source order.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.psi.util.PsiTreeUtil;
import org.jetbrains.annotations.NotNull;

/** The node of JSBlockStatement in the JavaScript tree. */
public class JSBlockStatementImpl extends JSElementImpl implements JSBlockStatement {
  public JSBlockStatementImpl(@NotNull ASTNode node) {
    super(node);
  }

  @Override
  public JSStatement[] getStatements() {
    // Only direct children are collected, so statements inside nested blocks are not included.
    return PsiTreeUtil.getChildrenOfTypeAsList(this, JSStatement.class).toArray(new JSStatement[0]);
  }
}
