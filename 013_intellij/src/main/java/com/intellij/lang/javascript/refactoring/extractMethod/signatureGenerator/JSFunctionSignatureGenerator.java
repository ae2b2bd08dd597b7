package com.intellij.lang.javascript.refactoring.extractMethod.signatureGenerator;

import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.openapi.util.Couple;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Writes the head of a function (everything before its body) from a signature description:
 * "function f(a, b)" at top level, "f(a, b)" in a class, "f: function(a, b)" in an object literal,
 * "A.f = function(a, b)" when assigned to an anchor. Plain JavaScript writes no types.
 */
public class JSFunctionSignatureGenerator {
  @NotNull
  public StringBuilder getSignature(@NotNull JSFunctionSignatureInfo info) {
    return getSignature(info, null);
  }

  @NotNull
  public StringBuilder getSignature(@NotNull JSFunctionSignatureInfo info, @Nullable PsiElement anchor) {
    StringBuilder builder = new StringBuilder();
    if (info.getScope() == JSFunctionSignatureInfo.Scope.CLASS) {
      appendClassModifiers(builder, info);
      if (info.isAsync()) builder.append("async ");
      if (info.isGetter()) builder.append("get ");
      else if (info.isSetter()) builder.append("set ");
      if (info.isGenerator()) builder.append("*");
      builder.append(info.getName());
    }
    else if (info.getScope() == JSFunctionSignatureInfo.Scope.JS_OBJECT) {
      builder.append(info.getName()).append(": ");
      appendFunctionKeyword(builder, info);
    }
    else if (info.isFunctionExpression() || info.getFunctionAnchor() != null) {
      if (info.getFunctionAnchor() != null) builder.append(info.getFunctionAnchor()).append(".");
      else builder.append("var ");
      builder.append(info.getName()).append(" = ");
      appendFunctionKeyword(builder, info);
    }
    else {
      appendFunctionKeyword(builder, info);
      builder.append(" ").append(info.getName());
    }
    appendTypeParameters(builder, info);
    builder.append("(");
    boolean first = true;
    for (Couple<String> parameter : info.getParameters()) {
      if (!first) builder.append(", ");
      first = false;
      appendParameter(builder, parameter.first, parameter.second);
    }
    builder.append(")");
    appendReturnType(builder, info.getReturnType());
    return builder;
  }

  private static void appendFunctionKeyword(@NotNull StringBuilder builder, @NotNull JSFunctionSignatureInfo info) {
    if (info.isAsync()) builder.append("async ");
    builder.append("function");
    if (info.isGenerator()) builder.append("*");
  }

  /** Access, static and abstract, as the dialect writes them; plain JavaScript writes static only. */
  protected void appendClassModifiers(@NotNull StringBuilder builder, @NotNull JSFunctionSignatureInfo info) {
    if (info.isStatic()) builder.append("static ");
  }

  /** The access keyword ("private "), or nothing for none or package-local access. */
  @NotNull
  protected static String accessText(@Nullable JSAttributeList.AccessType accessType) {
    if (accessType == null || accessType == JSAttributeList.AccessType.PACKAGE_LOCAL) return "";
    return accessType.name().toLowerCase(Locale.ROOT) + " ";
  }

  protected void appendTypeParameters(@NotNull StringBuilder builder, @NotNull JSFunctionSignatureInfo info) {
  }

  protected void appendParameter(@NotNull StringBuilder builder, @NotNull String name, @Nullable String type) {
    builder.append(name);
  }

  protected void appendReturnType(@NotNull StringBuilder builder, @Nullable String returnType) {
  }

  protected static boolean hasText(@Nullable String text) {
    return !StringUtil.isEmptyOrSpaces(text);
  }
}
