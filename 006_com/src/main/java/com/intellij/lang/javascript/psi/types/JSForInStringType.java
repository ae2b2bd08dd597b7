package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.types.primitives.JSStringType;
import org.jetbrains.annotations.NotNull;

/** The string type of a for-in loop variable: the keys of the object iterated. */
public class JSForInStringType extends JSStringType {
  public JSForInStringType(@NotNull JSTypeSource source, @NotNull JSTypeContext context) {
    super(true, source, context);
  }
}
