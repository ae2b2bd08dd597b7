/*
 * Backs a file path node and sends visitFilePath to HttpVisitor instances, while other visitors go
 * through the inherited accept; it also supplies the path's display text.
 */
package com.intellij.ws.http.request.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.ws.http.request.psi.HttpFilePath;
import com.intellij.ws.http.request.psi.HttpVisitor;

import org.jetbrains.annotations.NotNull;

public class HttpFilePathImpl extends HttpRequestCompositeElementImpl implements HttpFilePath {
  public HttpFilePathImpl(@NotNull ASTNode node) {
    super(node);
  }

  public void accept(@NotNull HttpVisitor visitor) {
    visitor.visitFilePath(this);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof HttpVisitor) accept((HttpVisitor)visitor);
    else super.accept(visitor);
  }

  @Override
  @NotNull
  public String getPresentablePath() {
    // The whole node text with surrounding whitespace removed; for example, "  data/a.json " gives
    // "data/a.json", and a blank node gives "".
    return getText().trim();
  }
}
