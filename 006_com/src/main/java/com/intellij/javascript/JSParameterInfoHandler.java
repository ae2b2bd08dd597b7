package com.intellij.javascript;

import com.intellij.lang.javascript.psi.JSParameterItem;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.function.Function;

/**
 * Texts of one parameter as the parameter info, completion tails and quick navigation show it:
 * "name: type", "name?: type" for an optional one, "...name: type" for a rest one, and the bare name
 * when the parameter has no type.
 */
public final class JSParameterInfoHandler {
  /** Describes a type by its presentable text. */
  public static final Function<JSType, String> TYPE_DESCRIBER = type -> type.getTypeText(JSType.TypeTextFormat.PRESENTABLE);

  private JSParameterInfoHandler() {
  }

  public static @NotNull String getSignatureForParameter(@NotNull JSParameterItem parameter,
                                                         @Nullable JSTypeSubstitutor substitutor,
                                                         @NotNull Function<? super JSType, String> typeDescriber) {
    StringBuilder result = new StringBuilder();
    if (parameter.isRest()) result.append("...");
    result.append(parameter.getName());
    if (parameter.isOptional() && !parameter.isRest()) result.append('?');
    // Generic parameters of the signature are replaced by the arguments the substitutor holds.
    JSType type = JSTypeUtils.applyGenericArguments(parameter.getSimpleType(), substitutor);
    String typeText = type == null ? null : typeDescriber.apply(type);
    if (typeText != null && !typeText.isEmpty()) result.append(": ").append(typeText);
    return result.toString();
  }
}
