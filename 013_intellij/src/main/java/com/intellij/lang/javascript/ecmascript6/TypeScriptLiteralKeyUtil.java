package com.intellij.lang.javascript.ecmascript6;

import com.intellij.lang.ecmascript6.psi.ES6ComputedName;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.JSStringLiteralTypeImpl;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Literal types used as property keys: the type a computed name stands for, and the key types a
 * string literal becomes. Where no key rule applies, the answer is null and callers keep the type
 * they have.
 */
public final class TypeScriptLiteralKeyUtil {
  private TypeScriptLiteralKeyUtil() {
  }

  /** The type of the expression in the brackets of a computed name ({@code ["a"]} gives the literal type "a"). */
  public static @Nullable JSType getTypeForComputedName(@NotNull ES6ComputedName computedName, @Nullable String nameRef) {
    return JSResolveUtil.getExpressionJSType(computedName.getExpression());
  }

  /** The type of the owner's computed-name property reached by the key type; null when none is known. */
  public static @Nullable JSType getTypeFromComputedNameProperty(@NotNull JSType owner, @NotNull JSType keyType) {
    return null;
  }

  /** The type of a member declared with a computed name that the string literal key matches; null when none is known. */
  public static @Nullable JSType getTypeForComputedNameMember(@NotNull JSStringLiteralTypeImpl key,
                                                              @NotNull JSElement member,
                                                              @Nullable PsiElement place) {
    return null;
  }

  /** The key type a string literal takes from the tagged template it stands in; null when it keeps its own type. */
  public static @Nullable JSType modifyStringLiteralTypeForTaggedLiteralType(@NotNull JSLiteralExpression literal,
                                                                             @NotNull JSStringLiteralTypeImpl type,
                                                                             @Nullable PsiElement parent) {
    return null;
  }

  /** The key type a string literal takes from its contextual type; null when it keeps its own type. */
  public static @Nullable JSType modifyStringLiteralTypeByContextualType(@NotNull JSLiteralExpression literal,
                                                                         @NotNull JSStringLiteralTypeImpl type) {
    return null;
  }
}
