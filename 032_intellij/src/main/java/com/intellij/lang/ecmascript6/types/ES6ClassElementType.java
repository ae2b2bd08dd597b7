package com.intellij.lang.ecmascript6.types;

import com.intellij.lang.javascript.JSElementType;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/** The type of ES6 class declarations; token sets and checks find its instances by identity or by this class. */
public class ES6ClassElementType extends JSElementType {
  public ES6ClassElementType(@NonNls @NotNull String debugName) {
    super(debugName);
  }
}
