package com.intellij.lang.javascript.psi.types;

/**
 * A literal type of a primitive value of type T.
 */
public interface JSPrimitiveLiteralType<T> extends JSLiteralType {
  /** The literal value. */
  T getLiteral();

  /** The text of the primitive type the literal belongs to. */
  default String getPrimitiveTypeText() {
    return asPrimitiveType().getTypeText();
  }
}
