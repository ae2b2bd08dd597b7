package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.ecma6.EnumConstantValue;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnumField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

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

  /** The elements the name resolved to. */
  @NotNull
  Collection<? extends PsiElement> getDeclarations();

  /** The declarations of the given class among the elements the name resolved to. */
  default <T extends PsiElement> @NotNull List<T> getDeclarationsOfType(@NotNull Class<T> clazz) {
    List<T> result = new ArrayList<>();
    for (PsiElement element : getDeclarations()) {
      if (clazz.isInstance(element)) result.add(clazz.cast(element));
    }
    return result;
  }

  /** The type a type alias stands for; the same as getTypedef. */
  default @Nullable JSType getAliasedType() {
    return getTypedef();
  }

  /** The value of the enum member the name resolved to, or null. */
  default @Nullable EnumConstantValue getEnumConstValue() {
    TypeScriptEnumField field = getDeclarationOfType(TypeScriptEnumField.class);
    return field == null ? null : field.getConstantValue();
  }
}
