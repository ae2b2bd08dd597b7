/*
 * Backs a difference-file node with its AST node and routes visitors to it: an HttpVisitor
 * receives visitDifferenceFile, and any other visitor goes through the inherited accept.
 */
package com.intellij.ws.http.request.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.ws.http.request.psi.HttpDifferenceFile;
import com.intellij.ws.http.request.psi.HttpFilePath;
import com.intellij.ws.http.request.psi.HttpVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HttpDifferenceFileImpl extends HttpRequestCompositeElementImpl implements HttpDifferenceFile {
  public HttpDifferenceFileImpl(@NotNull ASTNode node) {
    super(node);
  }

  public void accept(@NotNull HttpVisitor visitor) {
    visitor.visitDifferenceFile(this);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof HttpVisitor) accept((HttpVisitor)visitor);
    else super.accept(visitor);
  }

  @Override
  @Nullable
  public HttpFilePath getFilePath() {
    // Takes the first direct HttpFilePath child, or null when the entry has none, so callers must
    // check before use.
    return findChildByClass(HttpFilePath.class);
  }
}
