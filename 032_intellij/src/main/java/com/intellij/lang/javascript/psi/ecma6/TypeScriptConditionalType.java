/*
 * Exposes the parts of A extends B ? C : D: the checked type, the test type and the two branches,
 * plus the infer types collected by getInferTypes.
 */
package com.intellij.lang.javascript.psi.ecma6;

import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.NotNull;
/** A conditional type: A extends B ? C : D. */
public interface TypeScriptConditionalType extends TypeScriptType {
  TypeScriptType getCheckedType();

  @NotNull
  java.util.Collection<TypeScriptInferType> getInferTypes();

  @Nullable
  TypeScriptType getTestType();

  @Nullable
  TypeScriptType getTypeIfTrue();

  @Nullable
  TypeScriptType getTypeIfFalse();
}
