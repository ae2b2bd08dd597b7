package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSType;

import org.jetbrains.annotations.NotNull;

/** Works out (and keeps) the type a type declaration stands for. */
public interface JSTypeDeclarationProvider {
  @NotNull JSType calculateType(@NotNull JSTypeDeclaration type);
}
