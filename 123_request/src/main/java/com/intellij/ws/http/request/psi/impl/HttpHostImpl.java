package com.intellij.ws.http.request.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.ws.http.request.psi.HttpHost;
import com.intellij.ws.http.request.psi.HttpVisitor;

import org.jetbrains.annotations.NotNull;

/**
 * Backs a host node with its AST node; an HttpVisitor gets visitHost and any other visitor uses
 * the inherited accept.
 */
public class HttpHostImpl extends HttpRequestCompositeElementImpl implements HttpHost {
  public HttpHostImpl(@NotNull ASTNode node) {
    super(node);
  }

  public void accept(@NotNull HttpVisitor visitor) {
    visitor.visitHost(this);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // The instanceof check routes HttpVisitor instances to visitHost.
    if (visitor instanceof HttpVisitor) accept((HttpVisitor)visitor);
    else super.accept(visitor);
  }
}
