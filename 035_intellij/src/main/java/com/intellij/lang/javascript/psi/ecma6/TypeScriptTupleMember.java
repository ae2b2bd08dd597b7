package com.intellij.lang.javascript.psi.ecma6;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A member of a tuple type: `name?: T` or `...rest: T[]` in `[name?: T, ...rest: T[]]`. */
public interface TypeScriptTupleMember extends JSTypeDeclaration {
  /** The type written for the member. */
  @NotNull
  JSTypeDeclaration getTupleMemberType();

  /** Written with `...`. */
  boolean isSpread();

  /** The label of the member, or null for an unlabelled one as in `[string]`. */
  @Nullable
  String getTupleMemberName();

  /** Written with `?`. */
  boolean isOptional();
}
