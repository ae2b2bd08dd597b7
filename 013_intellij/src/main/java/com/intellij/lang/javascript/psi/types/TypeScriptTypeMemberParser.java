package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.ecmascript6.psi.ES6ComputedName;
import com.intellij.lang.javascript.psi.ecma6.JSComputedPropertyNameOwner;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Type members built from declarations. */
public final class TypeScriptTypeMemberParser {
  private TypeScriptTypeMemberParser() {
  }

  /** The property name a computed name ({@code ["a"]}) stands for, or null when it gives none. */
  /** The property name a computed key's type stands for: the value of a literal type; null for other types. */
  public static @Nullable String getComputedPropNameFromType(@Nullable com.intellij.lang.javascript.psi.JSType type) {
    if (!(type instanceof JSPrimitiveLiteralType<?>)) return null;
    Object literal = ((JSPrimitiveLiteralType<?>)type).getLiteral();
    return literal == null ? null : String.valueOf(literal);
  }

  public static @Nullable String tryGetComputedName(@NotNull JSComputedPropertyNameOwner owner) {
    ES6ComputedName computedName = owner.getComputedPropertyName();
    return computedName == null ? null : computedName.getExpressionAsPropertyName();
  }
}
