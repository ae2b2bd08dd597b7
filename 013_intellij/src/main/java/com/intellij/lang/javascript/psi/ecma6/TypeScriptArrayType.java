/*
 * Gives the element type of an array type.
 */
package com.intellij.lang.javascript.psi.ecma6;

import org.jetbrains.annotations.Nullable;
/** An array type: T[]. */
public interface TypeScriptArrayType extends TypeScriptType {

  /**
   * Can be null.
   */
  @Nullable
  TypeScriptType getType();
}
