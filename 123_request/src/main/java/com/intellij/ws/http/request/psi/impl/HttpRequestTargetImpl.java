/*
 * Backs a request target node with its AST node; HttpVisitor instances receive visitRequestTarget
 * and other visitors follow the inherited accept.
 */
package com.intellij.ws.http.request.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.ws.http.request.psi.HttpRequestTarget;
import com.intellij.ws.http.request.psi.HttpVisitor;

import org.jetbrains.annotations.NotNull;

public class HttpRequestTargetImpl extends HttpRequestCompositeElementImpl implements HttpRequestTarget {
  public HttpRequestTargetImpl(@NotNull ASTNode node) {
    super(node);
  }

  public void accept(@NotNull HttpVisitor visitor) {
    visitor.visitRequestTarget(this);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // The instanceof test chooses between typed and generic dispatch.
    if (visitor instanceof HttpVisitor) accept((HttpVisitor)visitor);
    else super.accept(visitor);
  }
}
