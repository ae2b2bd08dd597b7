/*
 * The named alias inside an import or export specifier, with lookups of the element it aliases and
 * of its specifier, either of which may yield null.
 */
package com.intellij.lang.ecmascript6.psi;

import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.Nullable;

public interface ES6ImportExportSpecifierAlias extends JSNamedElement {
  @Nullable
  PsiElement findAliasedElement();

  /** The specifier this alias renames. */
  @Nullable
  ES6ImportExportSpecifier findSpecifierElement();
}
