/*
 * Base PSI element for script bodies that lets another language be injected into its text, with
 * edits and offset mapping handed to platform helpers.
 */
package com.intellij.ws.http.request.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.ElementManipulators;
import com.intellij.psi.LiteralTextEscaper;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.ws.http.request.psi.HttpScriptBody;

import org.jetbrains.annotations.NotNull;

public class HttpHandlerScriptBodyBaseImpl extends HttpRequestCompositeElementImpl implements HttpScriptBody {
  public HttpHandlerScriptBodyBaseImpl(final ASTNode node) {
    super(node);
  }

  @Override
  public boolean isValidHost() {
    // Always true, so injection is never refused because of the element's current content.
    return true;
  }

  @Override
  public PsiLanguageInjectionHost updateText(@NotNull final String text) {
    // The edit is applied by the manipulator registered for this element type, and its result is
    // cast back because callers expect an injection host.
    return (PsiLanguageInjectionHost)ElementManipulators.handleContentChange(this, text);
  }

  @NotNull
  @Override
  public LiteralTextEscaper<? extends PsiLanguageInjectionHost> createLiteralTextEscaper() {
    // The simple escaper copies host text without unescaping, so offsets in injected text map to
    // host offsets one to one.
    LiteralTextEscaper escaper = LiteralTextEscaper.createSimple(this);
    return escaper;
  }
}
