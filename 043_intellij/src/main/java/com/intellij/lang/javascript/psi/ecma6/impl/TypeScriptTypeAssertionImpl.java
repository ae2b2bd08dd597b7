/*
 * Models a TypeScript angle-bracket type assertion, <T>expr. It exposes the asserted type and the
 * operand, each taken as the first child of its kind.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAssertion;
import com.intellij.lang.javascript.psi.impl.JSExpressionImpl;

public class TypeScriptTypeAssertionImpl extends JSExpressionImpl implements TypeScriptTypeAssertion {

  public TypeScriptTypeAssertionImpl(ASTNode node) {
    super(node);
  }

  @Override
  public TypeScriptType getType() {
    // First child in the TypeScript type set, or null if there is none.
    return (TypeScriptType) findChildByType(JSElementTypes.TYPESCRIPT_TYPES);
  }

  public JSExpression getExpression() {
    // First child in the expression set, or null when no operand is present.
    return (JSExpression) findChildByType(JSElementTypes.EXPRESSIONS);
  }

  /** The parser reads no 'const' between the angle brackets, so an assertion is never a const cast. */
  @Override
  public boolean isConstCast() {
    return false;
  }
}
