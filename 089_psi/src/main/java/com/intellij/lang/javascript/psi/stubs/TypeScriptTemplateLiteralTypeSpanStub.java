/*
 * Stub contract for a template literal type span that adds a casing, declared never null, to the
 * JSStubElement data.
 */
package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptTemplateCasing;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTemplateLiteralTypeSpan;

import org.jetbrains.annotations.NotNull;

public interface TypeScriptTemplateLiteralTypeSpanStub extends JSStubElement<TypeScriptTemplateLiteralTypeSpan> {
  @NotNull
  TypeScriptTemplateCasing getCasing();
}
