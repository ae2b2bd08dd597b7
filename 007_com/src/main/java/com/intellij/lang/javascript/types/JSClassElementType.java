package com.intellij.lang.javascript.types;

import com.intellij.lang.javascript.JSCompositeElementType;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * The type of class declarations; token sets find its instances by this class.
 */
public class JSClassElementType extends JSCompositeElementType {
  public JSClassElementType(@NonNls @NotNull String debugName) {
    super(debugName);
  }
}
