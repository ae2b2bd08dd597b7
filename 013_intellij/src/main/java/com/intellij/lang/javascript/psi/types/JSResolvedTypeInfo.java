package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What a named type resolved to: its text, its declarations and what kind of declaration they are.
 */
public interface JSResolvedTypeInfo {
  @NotNull
  String getResolvedTypeText();

  @Nullable
  <T extends PsiElement> T getDeclarationOfType(Class<T> clazz);

  boolean isEnum();

  boolean isEnumWithLiteralValues();

  boolean isEnumLiteral();

  boolean isInterface();

  boolean isLocal();

  boolean isAbstract();

  @Nullable
  JSType getTypedef();
}
