/*
 * One clause of a use directive, with alias, namespace and namespace wildcard parts, each
 * nullable.
 */
package com.intellij.lang.ruby.rbs.psi;

import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.Nullable;

public interface RbsUseClause extends PsiElement {
  @Nullable RbsUseAlias getUseAlias();

  @Nullable RbsUseNamespace getUseNamespace();

  @Nullable RbsUseNamespaceWildcard getUseNamespaceWildcard();
}
