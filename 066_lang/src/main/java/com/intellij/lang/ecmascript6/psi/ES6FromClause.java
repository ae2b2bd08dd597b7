/*
 * The from clause of an import or export, resolving the module it names to an element or null.
 */
package com.intellij.lang.ecmascript6.psi;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.Nullable;

public interface ES6FromClause extends JSElement {
  @Nullable
  PsiElement resolveReferencedElement();
}
