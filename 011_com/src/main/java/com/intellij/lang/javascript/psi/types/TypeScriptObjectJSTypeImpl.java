/*
 * Models TypeScript's object type as a special named type, built either from a source and a type
 * context or read back from a serialized character stream.
 */
package com.intellij.lang.javascript.psi.types;

import java.text.CharacterIterator;

import org.jetbrains.annotations.NotNull;

/**
 * TypeScript's "object" type: any value that is not a primitive.
 */
public final class TypeScriptObjectJSTypeImpl extends JSSpecialNamedTypeImpl {
  public TypeScriptObjectJSTypeImpl(@NotNull JSTypeSource source, @NotNull JSTypeContext staticOrInstance) {
    super(source, staticOrInstance);
  }

  public TypeScriptObjectJSTypeImpl(@NotNull JSTypeSource typeSource, @NotNull CharacterIterator inputStream) {
    super(typeSource, inputStream);
  }

  @Override
  public @NotNull String getTypeText(TypeTextFormat format) {
    // The text is always the lowercase keyword, whatever the format, so the format argument has no
    // effect.
    return "object";
  }
}
