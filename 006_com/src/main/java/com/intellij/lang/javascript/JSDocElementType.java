package com.intellij.lang.javascript;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * The type of a JSDoc comment token (see {@link JSDocTokenTypes}), told apart from the other
 * JavaScript element types by its class.
 */
public class JSDocElementType extends JSElementType {
  public JSDocElementType(@NonNls @NotNull String debugName) {
    super(debugName);
  }
}
