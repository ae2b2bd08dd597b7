/*
 * Reads an 'as' cast entirely from its syntax-tree children: the first expression child, the first
 * type child, and whether a const-type node is present, which marks 'as const'. Visitors reach it
 * as a cast expression.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptCastExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.impl.JSExpressionImpl;
import com.intellij.lang.typescript.TypeScriptStubElementTypes;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;

/** 'expr as T', and 'expr as const', whose type is the const type. */
public class TypeScriptAsExpressionImpl extends JSExpressionImpl implements TypeScriptCastExpression {
  public TypeScriptAsExpressionImpl(@NotNull ASTNode node) {
    super(node);
  }

  @Override
  public boolean isConstCast() {
    // Only the node's direct children are searched, so a const type nested deeper inside the type
    // does not make this a const cast.
    return getNode().findChildByType(TypeScriptStubElementTypes.CONST_TYPE) != null;
  }

  @Override
  public JSExpression getExpression() {
    return findChildByClass(JSExpression.class);
  }

  @Override
  public TypeScriptType getType() {
    return findChildByClass(TypeScriptType.class);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // JavaScript visitors get the cast-specific callback; any other visitor gets the generic
    // element handling of the superclass.
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitTypeScriptCastExpression(this);
    }
    else {
      super.accept(visitor);
    }
  }
}
