package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSCompositeElementType;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.impl.JSCaseClauseImpl;

/**
 * The type of the case clauses of a switch statement; token sets find its instances by this class.
 */
public class JSCaseClauseElementType extends JSCompositeElementType {
  public JSCaseClauseElementType() {
    super("CASE_CLAUSE");
  }

  @Override
  public JSElement construct(ASTNode node) {
    return new JSCaseClauseImpl(node);
  }
}
