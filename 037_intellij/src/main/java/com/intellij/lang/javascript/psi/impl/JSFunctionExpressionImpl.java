package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExecutionScope;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSParenthesizedExpression;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.stubs.JSFunctionExpressionStub;
import com.intellij.lang.javascript.psi.stubs.impl.JSNamedObjectStubBase;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * PSI for a function expression ({@code function (a) {...}}, {@code a => a * 2}), built over a tree node or over its stub.
 * What the stub keeps (name, shorthand arrow, anonymous call) is read from it without loading the tree.
 */
public class JSFunctionExpressionImpl<T extends JSFunctionExpressionStub> extends JSFunctionBaseImpl<T> implements JSFunctionExpression {
  public JSFunctionExpressionImpl(final ASTNode node) {
    super(node);
  }

  public JSFunctionExpressionImpl(final T stub, final IElementType elementType) {
    super(stub, elementType);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSFunctionExpression(this);
    }
    else {
      visitor.visitElement(this);
    }
  }

  /** The stub's name where there is a stub; otherwise the name written in the expression, if any. */
  @Nullable
  @Override
  public String getName() {
    T stub = getGreenStub();
    if (stub instanceof JSNamedObjectStubBase) return ((JSNamedObjectStubBase<?>)stub).getName();
    return super.getName();
  }

  /** An arrow function whose body is an expression: it has no block. */
  @Override
  public boolean isShorthandArrowFunction() {
    T stub = getGreenStub();
    if (stub != null) return stub.isShorthandArrowFunction();
    return isArrowFunction() && getBlock() == null;
  }

  /** Called where it stands: the expression (inside any parentheses) is what a call expression calls. */
  @Override
  public boolean isAnonymousFunctionCall() {
    T stub = getGreenStub();
    if (stub != null) return stub.isAnonymousFunCall();
    PsiElement callee = this;
    PsiElement parent = getParent();
    while (parent instanceof JSParenthesizedExpression) {
      callee = parent;
      parent = parent.getParent();
    }
    return parent instanceof JSCallExpression && ((JSCallExpression)parent).getMethodExpression() == callee;
  }

  @Nullable
  @Override
  public JSQualifiedName getNamespace() {
    return getJSNamespace().getQualifiedName();
  }

  @Override
  public boolean isNamespaceExplicitlyDeclared() {
    return getJSNamespace().isSourceStrict();
  }

  @NotNull
  @Override
  public JSContext getJSContext() {
    return getJSNamespace().getJSContext();
  }

  /** The namespace of the element the expression is assigned to; local when the expression sits inside another function. */
  @NotNull
  @Override
  public JSNamespace getJSNamespace() {
    JSQualifiedName namespace = JSPsiImplUtils.getNamespace(this);
    PsiElement declarationScope = PsiTreeUtil.getContextOfType(this, JSExecutionScope.class, JSClass.class);
    boolean isLocal = declarationScope instanceof JSFunction;
    return JSNamedTypeFactory.createNamespace(namespace, JSSymbolUtil.getContext(this, useTypesFromJSDoc()), this, true, true, isLocal);
  }
}
