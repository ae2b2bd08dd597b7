/*
 * Implements the request node with typed visitor dispatch to visitRequest. It also looks up the
 * request's response handler and difference-file entries among its direct children.
 */
package com.intellij.ws.http.request.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.ws.http.request.psi.HttpDifferenceFile;
import com.intellij.ws.http.request.psi.HttpRequest;
import com.intellij.ws.http.request.psi.HttpResponseHandler;
import com.intellij.ws.http.request.psi.HttpVisitor;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HttpRequestImpl extends HttpRequestCompositeElementImpl implements HttpRequest {
  public HttpRequestImpl(@NotNull ASTNode node) {
    super(node);
  }

  public void accept(@NotNull HttpVisitor visitor) {
    visitor.visitRequest(this);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof HttpVisitor) accept((HttpVisitor)visitor);
    else super.accept(visitor);
  }

  @Override
  @Nullable
  public HttpResponseHandler getResponseHandler() {
    // Returns the first direct HttpResponseHandler child, or null when the request has no handler.
    return findChildByClass(HttpResponseHandler.class);
  }

  @Override
  @NotNull
  public List<HttpDifferenceFile> getDifferenceFileList() {
    // Collects every direct HttpDifferenceFile child in tree order, and returns an empty list
    // rather than null when there are none.
    return PsiTreeUtil.getChildrenOfTypeAsList(this, HttpDifferenceFile.class);
  }
}
