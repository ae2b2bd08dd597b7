package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;

import org.jetbrains.annotations.Nullable;

/**
 * A tuple type: `[A, B, ...C[]]`.
 */
public interface JSTupleType extends JSType {
  boolean hasTypeByIndex(int index);

  @Nullable
  JSType getTypeByIndex(int index);

  /**
   * The tuple without its first count element types, or null when that cannot be formed.
   */
  @Nullable
  JSType excludePrefix(int count);
}
