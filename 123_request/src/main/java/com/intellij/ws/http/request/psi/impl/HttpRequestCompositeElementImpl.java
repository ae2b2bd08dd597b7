/*
 * Serves as the shared base for request-file PSI implementations: it wraps an AST node and
 * inherits text, ranges, child lookup and default visitor handling from the platform wrapper.
 */
package com.intellij.ws.http.request.psi.impl;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.ws.http.request.psi.HttpRequestCompositeElement;

import org.jetbrains.annotations.NotNull;

/**
 * Base of the nodes of an HTTP request file.
 */
public class HttpRequestCompositeElementImpl extends ASTWrapperPsiElement implements HttpRequestCompositeElement {
  public HttpRequestCompositeElementImpl(@NotNull ASTNode node) {
    super(node);
  }
}
