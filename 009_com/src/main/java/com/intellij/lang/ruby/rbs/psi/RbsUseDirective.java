/*
 * Use directive PSI holding its clauses as a non-null list.
 */
package com.intellij.lang.ruby.rbs.psi;

import com.intellij.psi.PsiElement;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface RbsUseDirective extends PsiElement {
  @NotNull List<RbsUseClause> getUseClauseList();
}
