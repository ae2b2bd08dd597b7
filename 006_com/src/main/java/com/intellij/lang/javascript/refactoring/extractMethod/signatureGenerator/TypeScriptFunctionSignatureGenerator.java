package com.intellij.lang.javascript.refactoring.extractMethod.signatureGenerator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Writes TypeScript function heads: access, static and abstract modifiers of class members, type
 * parameters, and "name: type" parameters and return type where a type is known.
 */
public class TypeScriptFunctionSignatureGenerator extends JSFunctionSignatureGenerator {
  @Override
  protected void appendClassModifiers(@NotNull StringBuilder builder, @NotNull JSFunctionSignatureInfo info) {
    builder.append(accessText(info.getAccessType()));
    if (info.isStatic()) builder.append("static ");
    if (info.isAbstract()) builder.append("abstract ");
  }

  @Override
  protected void appendTypeParameters(@NotNull StringBuilder builder, @NotNull JSFunctionSignatureInfo info) {
    if (hasText(info.getTypeParameterList())) builder.append("<").append(info.getTypeParameterList()).append(">");
  }

  @Override
  protected void appendParameter(@NotNull StringBuilder builder, @NotNull String name, @Nullable String type) {
    builder.append(name);
    if (hasText(type)) builder.append(": ").append(type);
  }

  @Override
  protected void appendReturnType(@NotNull StringBuilder builder, @Nullable String returnType) {
    if (hasText(returnType)) builder.append(": ").append(returnType);
  }
}
