/*
 * Gives a spread element its type from one of two sources, chosen by how the element was built:
 * the stub constructor ties it to a stored stub, and the node constructor ties it to a parsed
 * tree. getJSType checks for a stub first, and getInnerExpressionType passes straight through to
 * it.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSSpreadExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeOwner;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.stubs.impl.JSSpreadExpressionStubImpl;
import com.intellij.lang.javascript.psi.stubs.impl.JSStubElementTypeHolder;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A spread '...expr'; over a stub its type is the one the stub keeps, over a node the type of the expression spread. */
public class JSSpreadExpressionImpl extends JSStubElementImpl<JSSpreadExpressionStubImpl> implements JSSpreadExpression, JSTypeOwner {
  public JSSpreadExpressionImpl(ASTNode node) {
    super(node);
  }

  public JSSpreadExpressionImpl(@NotNull JSSpreadExpressionStubImpl stub, @NotNull IElementType type) {
    super(stub, type);
  }

  @Override
  @Nullable
  public JSExpression getExpression() {
    return findChildByClass(JSExpression.class);
  }

  @Override
  @Nullable
  public JSType getJSType() {
    // While a stub backs the element, the type comes from the stub alone and the child expression
    // is never read. A stub without a type holder gives null.
    JSSpreadExpressionStubImpl stub = getStub();
    if (stub != null) {
      JSStubElementTypeHolder holder = stub.getJSTypeHolder();
      return holder != null ? holder.getJSType() : null;
    }
    return JSResolveUtil.getExpressionJSType(getExpression());
  }

  @Override
  @Nullable
  public JSType getInnerExpressionType() {
    return getJSType();
  }
}
