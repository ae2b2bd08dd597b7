/*
 * Declares a JavaScript PSI element that carries a reference, giving its text, its PsiReferences
 * and the collection of elements it resolves to.
 */
package com.intellij.lang.ecmascript6.psi;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ES6FromClause extends JSElement {

  @NotNull
  Collection<PsiElement> resolveReferencedElements();

  @Nullable
  String getReferenceText();

  @Nullable
  PsiReference getReference();

  PsiReference @NotNull [] getReferences();

}
