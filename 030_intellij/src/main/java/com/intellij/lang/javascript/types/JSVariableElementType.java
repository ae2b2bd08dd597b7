package com.intellij.lang.javascript.types;

import com.intellij.lang.javascript.JSElementType;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * The type of variables; token sets find its instances by this class.
 */
public class JSVariableElementType extends JSElementType {
  public JSVariableElementType(@NonNls @NotNull String debugName) {
    super(debugName);
  }
}
