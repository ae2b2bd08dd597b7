package com.intellij.lang.javascript.types;

import com.intellij.lang.javascript.JSElementType;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * The type of formal parameters; token sets find its instances by this class.
 */
public class JSParameterElementType extends JSElementType {
  public JSParameterElementType(@NonNls @NotNull String debugName) {
    super(debugName);
  }
}
