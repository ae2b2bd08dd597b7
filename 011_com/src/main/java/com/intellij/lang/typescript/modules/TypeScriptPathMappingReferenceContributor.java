/*
 * Restricts the generic path-mapping reference contributor to TypeScript hosts; the class is
 * marked deprecated for removal.
 */
package com.intellij.lang.typescript.modules;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.frameworks.modules.JSPathMappingReferenceContributor;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

@Deprecated(forRemoval = true)
public final class TypeScriptPathMappingReferenceContributor extends JSPathMappingReferenceContributor {

  @Override
  public boolean isApplicable(@NotNull PsiElement host) {
    // Both the inherited check and the TypeScript dialect test must hold.
    return super.isApplicable(host) && DialectDetector.isTypeScript(host);
  }
}
