/*
 * Defines the statement element type.
 */
package com.intellij.lang.javascript.psi;

/** A statement. */
public interface JSStatement extends JSSourceElement {
  /**
   * Shared zero-length array for methods that return no statements.
   */
  JSStatement[] EMPTY = new JSStatement[0];
}
