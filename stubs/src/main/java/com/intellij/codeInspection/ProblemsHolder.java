// Stand-in for the host: collects the problems an inspection registers.
package com.intellij.codeInspection;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public class ProblemsHolder {
  private final InspectionManager myManager;
  private final PsiFile myFile;
  private final boolean myOnTheFly;
  private final List<ProblemDescriptor> myProblems = new ArrayList<>();

  public ProblemsHolder(@NotNull InspectionManager manager, PsiFile file, boolean onTheFly) {
    myManager = manager;
    myFile = file;
    myOnTheFly = onTheFly;
  }

  public void registerProblem(@NotNull PsiElement element, @NotNull String description, LocalQuickFix @NotNull ... fixes) {
    registerProblem(element, description, ProblemHighlightType.GENERIC_ERROR_OR_WARNING, fixes);
  }

  public void registerProblem(@NotNull PsiElement element, @NotNull String description, @NotNull ProblemHighlightType type,
                              LocalQuickFix @NotNull ... fixes) {
    myProblems.add(myManager.createProblemDescriptor(element, description, fixes, type, myOnTheFly, false));
  }

  public @NotNull List<ProblemDescriptor> getResults() {
    return myProblems;
  }

  public ProblemDescriptor @NotNull [] getResultsArray() {
    return myProblems.toArray(ProblemDescriptor.EMPTY_ARRAY);
  }

  public @NotNull InspectionManager getManager() {
    return myManager;
  }

  public @NotNull Project getProject() {
    return myManager.getProject();
  }

  public PsiFile getFile() {
    return myFile;
  }

  public boolean isOnTheFly() {
    return myOnTheFly;
  }

  public void registerProblem(@NotNull PsiElement element, @org.jetbrains.annotations.Nullable com.intellij.openapi.util.TextRange rangeInElement,
                              @NotNull String description, LocalQuickFix @NotNull ... fixes) {
    registerProblem(element, description, ProblemHighlightType.GENERIC_ERROR_OR_WARNING, rangeInElement, fixes);
  }

  public void registerProblem(@NotNull PsiElement element, @NotNull String description, @NotNull ProblemHighlightType type,
                              @org.jetbrains.annotations.Nullable com.intellij.openapi.util.TextRange rangeInElement,
                              LocalQuickFix @NotNull ... fixes) {
    // The range is passed on, but createProblemDescriptor drops it here, so the problem spans the
    // whole element rather than the range as in the host.
    myProblems.add(myManager.createProblemDescriptor(element, rangeInElement, description, type, myOnTheFly, fixes));
  }
}
