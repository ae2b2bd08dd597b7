package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;
import org.jetbrains.annotations.NotNull;

/**
 * The type of a spread ({@code ...x}): the type spread and the type of one of its items.
 */
public interface JSSpreadType extends JSSpreadOrRestType {
  /** The type of one item of the spread value. */
  @NotNull
  JSType getComponentType();

  /** The type of the spread value itself. */
  @NotNull
  JSType getInnerType();

  /** Whether the spread stands for rest arguments. */
  default boolean isRest() {
    return false;
  }
}
