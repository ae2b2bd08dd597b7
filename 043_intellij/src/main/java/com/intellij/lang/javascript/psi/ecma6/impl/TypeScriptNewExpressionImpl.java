package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptNewExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeArgumentList;
import com.intellij.lang.javascript.psi.impl.JSNewExpressionImpl;

import org.jetbrains.annotations.Nullable;

public class TypeScriptNewExpressionImpl extends JSNewExpressionImpl implements TypeScriptNewExpression {
  public TypeScriptNewExpressionImpl(final ASTNode node) {
    super(node);
  }

  @Nullable
  public TypeScriptTypeArgumentList getTypeArguments() {
    // Null when the new expression has no explicit type argument list.
    final ASTNode child = getNode().findChildByType(JSElementTypes.TYPE_ARGUMENT_LIST);
    return child != null? (TypeScriptTypeArgumentList)child.getPsi() : null;
  }
}
