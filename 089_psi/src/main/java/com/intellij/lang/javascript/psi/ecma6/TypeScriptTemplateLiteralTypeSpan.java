/*
 * Stub-based PSI contract for one span of a template literal type. Each span gives its casing, an
 * optional inner type and a computed type, and getJSType returns that computed type.
 */
package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.stubs.TypeScriptTemplateLiteralTypeSpanStub;
import com.intellij.psi.StubBasedPsiElement;
import com.intellij.util.ArrayFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface TypeScriptTemplateLiteralTypeSpan extends TypeScriptType, StubBasedPsiElement<TypeScriptTemplateLiteralTypeSpanStub> {
  TypeScriptTemplateLiteralTypeSpan[] EMPTY_ARRAY = new TypeScriptTemplateLiteralTypeSpan[0];
  /**
   * A count of zero returns the shared EMPTY_ARRAY instead of allocating, and any other count
   * allocates a new array of that length.
   */
  ArrayFactory<TypeScriptTemplateLiteralTypeSpan> ARRAY_FACTORY = count -> count == 0 ? EMPTY_ARRAY : new TypeScriptTemplateLiteralTypeSpan[count];

  @NotNull
  TypeScriptTemplateCasing getCasing();

  /**
   * May be null, so check the result before using the span's inner type.
   */
  @Nullable
  TypeScriptType getType();

  /** The type this declaration denotes. */
  @NotNull
  com.intellij.lang.javascript.psi.JSType calculateType();

  @Override
  default com.intellij.lang.javascript.psi.JSType getJSType() {
    return calculateType();
  }
}
