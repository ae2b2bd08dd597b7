package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSType;

/** An element that carries its own type. */
public interface JSTypedEntity {
  JSType getJSType();
}
