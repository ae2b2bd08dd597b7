package com.intellij.ws.http.request.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.ws.http.request.psi.HttpQueryParameterKey;
import com.intellij.ws.http.request.psi.HttpVisitor;

import org.jetbrains.annotations.NotNull;

/**
 * Backs a query parameter key node; HttpVisitor instances receive visitQueryParameterKey, while
 * other visitors go through the inherited accept.
 */
public class HttpQueryParameterKeyImpl extends HttpRequestCompositeElementImpl implements HttpQueryParameterKey {
  public HttpQueryParameterKeyImpl(@NotNull ASTNode node) {
    super(node);
  }

  public void accept(@NotNull HttpVisitor visitor) {
    visitor.visitQueryParameterKey(this);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // HttpVisitor instances are cast and sent to visitQueryParameterKey; others go to the base.
    if (visitor instanceof HttpVisitor) accept((HttpVisitor)visitor);
    else super.accept(visitor);
  }
}
