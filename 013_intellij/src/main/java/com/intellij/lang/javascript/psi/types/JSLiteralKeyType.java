package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.psi.ResolveResult;

import org.jetbrains.annotations.NotNull;

/**
 * A string literal type used as a key of another type: it resolves to the members it names.
 */
public interface JSLiteralKeyType extends JSType {
  ResolveResult[] resolveKey();

  /** The plain string literal type of the key's text. */
  @NotNull
  JSPrimitiveLiteralType<String> asSimpleLiteralType();

  /** The type the key belongs to. */
  @NotNull
  JSType getReferencedType();

  /** The prefix that marks the kind of key in the type text. */
  @NotNull
  String getTypeParserPrefix();
}
