package com.intellij.lang.javascript.types;

import com.intellij.lang.javascript.JSElementType;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/** The type of TypeScript class declarations; the formatter and token sets find its instances by this class. */
public class TypeScriptClassElementType extends JSElementType {
  public TypeScriptClassElementType(@NonNls @NotNull String debugName) {
    super(debugName);
  }
}
