/*
 * Stub-based PSI contract for a template literal type. It exposes the type's spans, an array of
 * text ranges and a computed type, and getJSType returns that computed type.
 */
package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.stubs.TypeScriptTemplateLiteralTypeStub;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.StubBasedPsiElement;

import org.jetbrains.annotations.NotNull;

public interface TypeScriptTemplateLiteralType extends TypeScriptType, StubBasedPsiElement<TypeScriptTemplateLiteralTypeStub> {
  TypeScriptTemplateLiteralTypeSpan @NotNull [] getSpans();

  TextRange @NotNull [] getTextRanges();

  /** The type this declaration denotes. */
  @NotNull
  com.intellij.lang.javascript.psi.JSType calculateType();

  /**
   * getJSType has no logic of its own, so whatever calculateType returns is also what getJSType
   * returns.
   */
  @Override
  default com.intellij.lang.javascript.psi.JSType getJSType() {
    return calculateType();
  }
}
