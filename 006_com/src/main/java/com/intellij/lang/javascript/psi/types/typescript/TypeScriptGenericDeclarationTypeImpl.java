package com.intellij.lang.javascript.psi.types.typescript;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;
import com.intellij.openapi.util.NotNullLazyValue;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A type parameter as a function type declares it: its id, its constraint and its default. The
 * constraint and default are built on first use.
 */
public final class TypeScriptGenericDeclarationTypeImpl {
  private final @NotNull JSTypeSubstitutor.JSTypeGenericId myGenericId;
  private final @Nullable NotNullLazyValue<JSType> myConstraintType;
  private final @Nullable NotNullLazyValue<JSType> myDefaultType;
  private final @NotNull JSTypeSource mySource;

  public TypeScriptGenericDeclarationTypeImpl(@NotNull JSTypeSubstitutor.JSTypeGenericId genericId,
                                              @Nullable NotNullLazyValue<JSType> constraintType,
                                              @Nullable NotNullLazyValue<JSType> defaultType,
                                              @NotNull JSTypeSource source) {
    myGenericId = genericId;
    myConstraintType = constraintType;
    myDefaultType = defaultType;
    mySource = source;
  }

  public @NotNull JSTypeSubstitutor.JSTypeGenericId getGenericId() {
    return myGenericId;
  }

  public @Nullable JSType getConstraintType() {
    return myConstraintType == null ? null : myConstraintType.getValue();
  }

  /** The type used when a call gives no type argument for this parameter. */
  public @Nullable JSType getDefaultType() {
    return myDefaultType == null ? null : myDefaultType.getValue();
  }

  /** The type that stands for this parameter inside the function's signature. */
  public @NotNull JSType toGenericParameter() {
    return new TypeScriptGenericParameterImpl(myGenericId, mySource, getConstraintType());
  }

  @Override
  public String toString() {
    return myGenericId.toString();
  }
}
