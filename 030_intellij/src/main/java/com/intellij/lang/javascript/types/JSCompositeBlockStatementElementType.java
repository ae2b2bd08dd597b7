package com.intellij.lang.javascript.types;

import com.intellij.lang.javascript.JSElementType;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * The type of composite block statements; token sets find its instances by this class.
 */
public class JSCompositeBlockStatementElementType extends JSElementType {
  public JSCompositeBlockStatementElementType(@NonNls @NotNull String debugName) {
    super(debugName);
  }
}
