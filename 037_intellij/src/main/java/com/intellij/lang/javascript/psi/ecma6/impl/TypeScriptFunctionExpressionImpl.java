package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunctionExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterList;
import com.intellij.lang.javascript.psi.impl.JSFunctionExpressionImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptFunctionExpressionStub;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * PSI for a TypeScript function expression or arrow function, built over a tree node or over its stub: a function expression
 * with type parameters and an explicit this parameter. An expression is never an overload, nor has any.
 */
public class TypeScriptFunctionExpressionImpl extends JSFunctionExpressionImpl<TypeScriptFunctionExpressionStub>
  implements TypeScriptFunctionExpression {
  public TypeScriptFunctionExpressionImpl(final ASTNode node) {
    super(node);
  }

  public TypeScriptFunctionExpressionImpl(final TypeScriptFunctionExpressionStub stub, final IElementType elementType) {
    super(stub, elementType);
  }

  @Override
  public TypeScriptTypeParameterList getTypeParameterList() {
    return PsiTreeUtil.getChildOfType(this, TypeScriptTypeParameterList.class);
  }

  @Override
  public TypeScriptTypeParameter[] getTypeParameters() {
    TypeScriptTypeParameterList list = getTypeParameterList();
    return list != null ? list.getTypeParameters() : new TypeScriptTypeParameter[0];
  }

  @Override
  public JSParameter @NotNull [] getParameters() {
    return getParameterVariables();
  }

  /** The type of a leading parameter named "this", as in function (this: Foo) {}. */
  @Override
  public @Nullable JSType getExplicitThisType() {
    JSParameter[] parameters = getParameterVariables();
    return parameters.length > 0 && "this".equals(parameters[0].getName()) ? parameters[0].getJSType() : null;
  }

  @Override
  public boolean isOverloadDeclaration() {
    return false;
  }

  @Override
  public @NotNull List<TypeScriptFunction> getOverloadDeclarations() {
    return Collections.emptyList();
  }

  @Override
  public boolean hasOverloadDeclarations() {
    return false;
  }

  @Override
  public boolean isOverloadImplementation() {
    return false;
  }

  @Override
  public @Nullable TypeScriptFunction getNextOverloadOrImplementation() {
    return null;
  }
}
