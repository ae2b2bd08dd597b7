package com.intellij.lang.javascript.psi.impl;

import com.intellij.psi.ResolveResult;

import org.jetbrains.annotations.NotNull;

/**
 * Resolves a text reference in an ActionScript file. No ActionScript index is built here, so the
 * reference is looked up by the default rules, under its own text.
 */
public final class ActionScriptTextReferenceResolver {
  private ActionScriptTextReferenceResolver() {
  }

  public static ResolveResult @NotNull [] resolve(@NotNull JSTextReference reference) {
    return JSTextReference.defaultResolve(reference, reference.getCanonicalText());
  }
}
