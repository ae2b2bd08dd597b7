package com.intellij.lang.ecmascript6.psi;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;

/**
 * A default binding of an import or export: a local name for another module's default export.
 */
public interface ES6ImportedExportedDefaultBinding extends JSElement {
  /** The elements the binding stands for (the other module's default export). */
  @NotNull Collection<PsiElement> findReferencedElements();
}
