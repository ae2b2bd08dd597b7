package com.intellij.lang.javascript.psi.types.evaluable;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.psi.PsiElement;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * A type that stands for what a name resolves to: it can list the declarations found.
 */
public interface JSTypeWithDeclarations extends JSType {
  @NotNull
  Collection<PsiElement> getDeclarations();
}
