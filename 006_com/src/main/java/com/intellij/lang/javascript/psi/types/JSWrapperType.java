package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;

/**
 * A type that wraps another one (an alias, a widened type, ...).
 */
public interface JSWrapperType extends JSType {
  JSType getOriginalType();
}
