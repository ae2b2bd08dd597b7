/*
 * Reads the parts of a try statement from its direct children: an optional resource expression or
 * declaration, the try block, the catch blocks and the finally block. Each part is found by its
 * type or by its keyword.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSCatchBlock;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSTryStatement;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;
import org.jetbrains.annotations.NotNull;

/** The node of JSTryStatement in the JavaScript tree: try block, its catch blocks, and finally block. */
public class JSTryStatementImpl extends JSElementImpl implements JSTryStatement {
  public JSTryStatementImpl(@NotNull ASTNode node) {
    super(node);
  }

  @Override
  public JSExpression getResourceExpression() {
    return findChildByClass(JSExpression.class);
  }

  @Override
  public JSVarStatement getVarDeclaration() {
    return findChildByClass(JSVarStatement.class);
  }

  /** The block after the try keyword. */
  @Override
  public JSStatement getStatement() {
    // Catch blocks are JSCatchBlock nodes and the finally block comes later, so the first block
    // statement child is the try block.
    return findChildByClass(JSBlockStatement.class);
  }

  @Override
  public JSCatchBlock[] getAllCatchBlocks() {
    // All catch blocks in source order, or an empty array when there are none.
    return PsiTreeUtil.getChildrenOfTypeAsList(this, JSCatchBlock.class).toArray(new JSCatchBlock[0]);
  }

  /** The block after the finally keyword. */
  @Override
  public JSStatement getFinallyStatement() {
    // Searching from the finally keyword skips the try block, which is also a statement.
    return PsiTreeUtil.getNextSiblingOfType(findChildByType(JSTokenTypes.FINALLY_KEYWORD), JSStatement.class);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSTryStatement(this);
    }
    else {
      super.accept(visitor);
    }
  }
}
