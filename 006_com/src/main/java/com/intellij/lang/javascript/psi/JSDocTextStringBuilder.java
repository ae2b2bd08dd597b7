/*
 * Renders types as documentation text, writing an untyped JavaScript any type as "*" and leaving
 * every other type to the superclass.
 */
package com.intellij.lang.javascript.psi;

import com.intellij.lang.javascript.psi.types.JSAnyType;

import org.jetbrains.annotations.NotNull;

public class JSDocTextStringBuilder extends JSOverflowTypeTextStringBuilder {

  @Override
  public boolean startProcessType(@NotNull JSType type) {
    if (type instanceof JSAnyType && type.isJavaScript()) {
      append("*");
      return false;
    }
    return super.startProcessType(type);
  }
}
