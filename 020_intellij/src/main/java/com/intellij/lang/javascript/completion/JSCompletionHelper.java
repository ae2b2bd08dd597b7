package com.intellij.lang.javascript.completion;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Lets a framework build the completion item for an element that a JavaScript reference resolves
 * to; the first helper that answers non-null wins.
 */
public interface JSCompletionHelper {
  ExtensionPointName<JSCompletionHelper> EP_NAME = ExtensionPointName.create("JavaScript.completionHelper");

  @Nullable
  LookupElement createLookupElement(PsiElement resolve, String name, boolean generalCompletion, int priority);

  @Nullable
  default LookupElement createLookupElement(PsiElement resolve, String name, boolean generalCompletion, @NotNull JSLookupPriority priority) {
    return createLookupElement(resolve, name, generalCompletion, priority.getPriorityValue());
  }
}
