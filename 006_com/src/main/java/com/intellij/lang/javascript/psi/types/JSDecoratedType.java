package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;

import java.util.Set;

/**
 * A type with decorations: nullable, not-null, optional, or what inference learned about it.
 */
public interface JSDecoratedType extends JSWrapperType {
  enum TypeDecoration {
    NULLABLE, NOTNULL, OPTIONAL, JSDOC_NULLABLE, JSDOC_NOTNULL,
    INFERRED_NULL, INFERRED_UNDEFINED, INFERRED_NULL_OR_UNDEFINED, INFERRED_NOTNULL, INFERRED_NOTUNDEFINED, INFERRED_PRIMITIVE
  }

  JSType getOriginalType();

  Set<TypeDecoration> getDecorations();

  default boolean hasDecorator(TypeDecoration decoration) {
    return getDecorations().contains(decoration);
  }
}
