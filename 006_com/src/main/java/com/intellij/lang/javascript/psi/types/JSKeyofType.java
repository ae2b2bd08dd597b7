package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;
import org.jetbrains.annotations.NotNull;

/**
 * The type `keyof T`: the names of the keys of the referenced type.
 */
public interface JSKeyofType extends JSType {
  /** The type whose keys are taken (the `T` of `keyof T`). */
  @NotNull
  JSType getReferencedType();
}
