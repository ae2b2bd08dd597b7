/*
 * Declares a literal type that can be converted into a plain string literal type.
 */
package com.intellij.lang.javascript.psi.types;

public interface JSExoticStringLiteralType extends JSLiteralType {

  JSPrimitiveLiteralType<String> asSimpleLiteralType();
}
