/*
 * Concrete script-body element that routes HTTP visitors to visitScriptBody and leaves other
 * visitors to inherited handling.
 */
package com.intellij.ws.http.request.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.ws.http.request.psi.HttpScriptBody;
import com.intellij.ws.http.request.psi.HttpVisitor;

import org.jetbrains.annotations.NotNull;

public class HttpScriptBodyImpl extends HttpHandlerScriptBodyBaseImpl implements HttpScriptBody {
  public HttpScriptBodyImpl(final ASTNode node) {
    super(node);
  }

  /**
   * Typed entry point, used once the visitor is known to be an HttpVisitor.
   */
  public void accept(@NotNull final HttpVisitor visitor) {
    visitor.visitScriptBody(this);
  }

  @Override
  public void accept(@NotNull final PsiElementVisitor visitor) {
    // Any other PsiElementVisitor gets the inherited behaviour, so generic visitors still work on
    // script bodies.
    if (visitor instanceof HttpVisitor) {
      accept(((HttpVisitor)visitor));
    }
    else {
      super.accept(visitor);
    }
  }
}
