/*
 * Extends class-like declarations of typed files with type parameters, a call-signature check and
 * function lookup returning TypeScript functions.
 */
package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSFunction;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.NotNull;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.psi.stubs.StubElement;

/** What interfaces and classes of typed files share. */
public interface TypeScriptInterfaceClass<T extends StubElement> extends JSClass<T>, TypeScriptTypeParameterListOwner {

  boolean hasCallSignature();

  /**
   * Overrides only to narrow the array type, sparing callers a cast.
   */
  @Override
  TypeScriptFunction @NotNull [] findFunctionsByNameAndKind(@Nullable String name, @Nullable JSFunction.FunctionKind kind);
}
