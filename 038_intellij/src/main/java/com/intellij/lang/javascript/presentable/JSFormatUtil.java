package com.intellij.lang.javascript.presentable;

import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.psi.JSParameterItem;
import com.intellij.lang.javascript.psi.JSType;

import org.jetbrains.annotations.NotNull;

/** Text forms of declarations for lists and popups. */
public final class JSFormatUtil {
  private JSFormatUtil() {
  }

  /** The name shown for an unnamed default export. */
  @NotNull
  public static String getDefaultMemberName() {
    return "default";
  }

  /** The name shown for an element that has none. */
  @NotNull
  public static String getAnonymousElementPresentation() {
    return "<anonymous>";
  }

  /** The signature shown after a function's name: "(a, b?, ...c)" and ": type" when the return type is known. */
  @NotNull
  public static String buildFunctionSignaturePresentation(@NotNull JSFunctionItem function) {
    StringBuilder result = new StringBuilder("(");
    JSParameterItem[] parameters = function.getParameters();
    for (int i = 0; i < parameters.length; i++) {
      if (i > 0) result.append(", ");
      JSParameterItem parameter = parameters[i];
      if (parameter.isRest()) result.append("...");
      result.append(parameter.getName());
      if (parameter.isOptional() && !parameter.isRest()) result.append("?");
    }
    result.append(")");
    JSType returnType = function.getReturnType();
    if (returnType != null) result.append(": ").append(returnType.getTypeText(JSType.TypeTextFormat.PRESENTABLE));
    return result.toString();
  }
}
