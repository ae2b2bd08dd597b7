/*
 * Stub form of a JSDoc comment that keeps the tag flags, context, browser family and generic
 * parameters which JSDocComment exposes.
 */
package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.types.JSContext;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface JSDocCommentStub extends JSImplicitElementProviderStub<JSDocComment> {
  boolean hasInterfaceTag();

  boolean hasConstructsTag();

  @NotNull
  JSContext getJSContext();

  @NotNull
  JSDocComment.BrowserFamily getBrowserFamily();

  @NotNull List<String> getGenericParameters();

  boolean hasNamespaceTag();

  boolean isClassExplicitly();

  /**
   * Unlike JSDocComment.hasAbstractTag, this has no default, so every stub implementation must
   * supply it.
   */
  boolean hasAbstractTag();
}
