package com.intellij.lang.ecmascript6.psi;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;

/**
 * A default binding of an import or export: a local name for another module's default export.
 */
public interface ES6ImportedExportedDefaultBinding extends JSElement, ES6ImportExportDeclarationPart {
  /** The local name the binding declares. */
  @Override
  @org.jetbrains.annotations.Nullable
  default String getDeclaredName() {
    return this instanceof com.intellij.psi.PsiNamedElement named ? named.getName() : null;
  }

  /** The elements the binding stands for (the other module's default export). */
  @NotNull Collection<PsiElement> findReferencedElements();
}
