/*
 * Puppet fully qualified name container node: it exposes its namespace definitions as a list,
 * which is never null.
 */
package com.intellij.lang.puppet.psi;

import java.util.List;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public interface PsiPuppetFqnContainer extends PsiElement {
  @NotNull List<PsiPuppetNamespaceDefinition> getNamespaceDefinitionList();
}
