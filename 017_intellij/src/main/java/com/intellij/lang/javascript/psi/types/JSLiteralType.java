/*
 * Literal types that can widen; by default widening returns asPrimitiveType and ignores the
 * resolve flag.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;

import org.jetbrains.annotations.NotNull;

public interface JSLiteralType extends JSType, JSUtilType, JSTypeWithWidening {

  LocalTypeKey PRIMITIVE_TYPE_KEY = JSType.createLocalTypeKey("js.literal.primitive.type.key");

  @NotNull
  JSType asPrimitiveType();

  @Override
  @NotNull
  default JSType widen(boolean resolve) {
    return asPrimitiveType();
  }

  @Override
  @NotNull
  JSLiteralType copyWithAllowWidening(boolean allowWidening);
}
