package com.intellij.lang.ecmascript6.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSCompositeElementType;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.ecmascript6.psi.impl.ES6FromClauseImpl;

/** The type of from clauses of imports and exports; token sets and checks find its instances by identity or by this class. */
public class ES6FromClauseElementType extends JSCompositeElementType {
  public ES6FromClauseElementType() {
    super("FROM_CLAUSE");
  }

  @Override
  public JSElement construct(ASTNode node) {
    return new ES6FromClauseImpl(node);
  }
}
