/*
 * Implements the response script node with typed dispatch to visitResponseScript for HttpVisitor
 * instances, and finds its body among its direct children.
 */
package com.intellij.ws.http.request.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.ws.http.request.psi.HttpResponseScript;
import com.intellij.ws.http.request.psi.HttpScriptBody;
import com.intellij.ws.http.request.psi.HttpVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HttpResponseScriptImpl extends HttpRequestCompositeElementImpl implements HttpResponseScript {
  public HttpResponseScriptImpl(@NotNull ASTNode node) {
    super(node);
  }

  public void accept(@NotNull HttpVisitor visitor) {
    visitor.visitResponseScript(this);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof HttpVisitor) accept((HttpVisitor)visitor);
    else super.accept(visitor);
  }

  @Override
  @Nullable
  public HttpScriptBody getScriptBody() {
    // Returns the first direct HttpScriptBody child, or null when the script has no body node yet,
    // so callers must check.
    return findChildByClass(HttpScriptBody.class);
  }
}
