package com.intellij.lang.javascript.refactoring.introduce;

import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** What an introduce refactoring needs to know about the entity it introduces from an expression. */
public interface IntroducedEntityInfoProvider {
  /** How many occurrences of the expression can be replaced. */
  int getOccurrenceCount();

  /** The type text of the introduced entity, or null when none is known. */
  @Nullable
  String evaluateType();

  PsiFile getContainingFile();

  /** The names offered for the entity, best first. */
  String[] suggestCandidateNames();

  /** True when the name can be used: no clash, or the user accepted the conflicts. */
  boolean checkConflicts(@NotNull String name, boolean replaceAllOccurences);

  /** The element declared under the name that is visible at the place, or null. */
  @Nullable
  com.intellij.psi.PsiElement findNamedElementInScope(@NotNull String name, com.intellij.psi.PsiElement place);
}
