package com.intellij.lang.javascript.psi.types;

/**
 * A literal type of a primitive value of type T.
 */
public interface JSPrimitiveLiteralType<T> extends JSLiteralType {
}
