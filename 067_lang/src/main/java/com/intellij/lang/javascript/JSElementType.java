/*
 * Element type for JavaScript trees, tied to the JavaScript language.
 */
package com.intellij.lang.javascript;

import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class JSElementType extends IElementType {
  public static final String JS_PREFIX = "JS:";

  public JSElementType(@NonNls @NotNull final String debugName) {
    super(debugName, JavaScriptFileType.INSTANCE.getLanguage());
  }

  @Override
  public String toString() {
    // Prefixes the debug name, so a type named FUNCTION prints as JS:FUNCTION.
    return JS_PREFIX + super.toString();
  }
}
