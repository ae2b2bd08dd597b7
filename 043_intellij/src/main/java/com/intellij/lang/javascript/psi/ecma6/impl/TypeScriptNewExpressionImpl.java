/*
 * Extends the JavaScript new-expression element with the explicit type arguments of a TypeScript
 * construction such as new Map<string, number>(), which it reads from the type argument list
 * child.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptNewExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeArgumentList;
import com.intellij.lang.javascript.psi.impl.JSNewExpressionImpl;

import org.jetbrains.annotations.NotNull;

public class TypeScriptNewExpressionImpl extends JSNewExpressionImpl implements TypeScriptNewExpression {
  public TypeScriptNewExpressionImpl(final ASTNode node) {
    super(node);
  }

  @Override
  public JSTypeDeclaration @NotNull [] getTypeArguments() {
    // Empty when the new expression has no explicit type argument list.
    final ASTNode child = getNode().findChildByType(JSElementTypes.TYPE_ARGUMENT_LIST);
    // Delegates to TypeScriptTypeArgumentList.getTypeArguments; the cast relies on the
    // TYPE_ARGUMENT_LIST node's PSI implementing that interface.
    return child != null ? ((TypeScriptTypeArgumentList)child.getPsi()).getTypeArguments() : JSTypeDeclaration.EMPTY_ARRAY;
  }
}
