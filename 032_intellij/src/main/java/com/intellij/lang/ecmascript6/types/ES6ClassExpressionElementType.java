package com.intellij.lang.ecmascript6.types;

import com.intellij.lang.javascript.JSElementType;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/** The type of ES6 class expressions; token sets and checks find its instances by identity or by this class. */
public class ES6ClassExpressionElementType extends JSElementType {
  public ES6ClassExpressionElementType(@NonNls @NotNull String debugName) {
    super(debugName);
  }
}
