/*
 * Wraps the for-each-to-for-of intention as an inspection quick fix. It is built in inner-function
 * mode, so the forEach call is found from an element inside the callback passed to it. applyFix
 * runs the intention without an editor, and the whole file is the element made writable.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.lang.javascript.intentions.ES6CoolRefactoring;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSReplaceForEachWithForOfFix extends JSReplaceForEachWithForOfIntention implements LocalQuickFix {

  public JSReplaceForEachWithForOfFix() {
    super(true);
  }

  @Nullable
  @Override
  public PsiElement getElementToMakeWritable(@NotNull PsiFile currentFile) {
    return currentFile;
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    invoke(project, null, descriptor.getPsiElement());
  }

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, @NotNull PsiElement element) {
    // Same checks as the intention, minus the editor-based check in the intention's own
    // three-argument isAvailable.
    return ES6CoolRefactoring.isEs6Compatible(element) && isAvailable(element);
  }
}
