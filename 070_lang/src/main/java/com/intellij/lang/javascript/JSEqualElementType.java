/*
 * Token type for equal-sign operators, gathered by class; the no-argument form is named EQ.
 */
package com.intellij.lang.javascript;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class JSEqualElementType extends JSElementType {

  public JSEqualElementType(@NonNls @NotNull String debugName) {
    super(debugName);
  }

  public JSEqualElementType() {
    super("EQ");
  }
}
