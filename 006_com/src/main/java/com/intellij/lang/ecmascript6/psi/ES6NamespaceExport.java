package com.intellij.lang.ecmascript6.psi;

import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;

/**
 * A namespace export ({@code export * as ns from "module"}): a name that stands for the module's exports.
 */
public interface ES6NamespaceExport extends JSNamedElement {
  /** The elements the exported name stands for (the module it re-exports). */
  @NotNull Collection<PsiElement> findReferencedElements();
}
