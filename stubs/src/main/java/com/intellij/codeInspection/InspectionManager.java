// Stand-in for the host: makes problem descriptors for inspections.
package com.intellij.codeInspection;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public class InspectionManager {
  private final Project myProject;

  public InspectionManager(@NotNull Project project) {
    myProject = project;
  }

  /**
   * Each call builds a new manager here, whereas the host returns the one project-level instance.
   */
  public static @NotNull InspectionManager getInstance(@NotNull Project project) {
    return new InspectionManager(project);
  }

  public @NotNull Project getProject() {
    return myProject;
  }

  /**
   * The onTheFly and afterEndOfLine flags are ignored here, unlike in the host.
   */
  public @NotNull ProblemDescriptor createProblemDescriptor(@NotNull PsiElement element, @NotNull String description,
                                                            LocalQuickFix @NotNull [] fixes, @NotNull ProblemHighlightType type,
                                                            boolean onTheFly, boolean afterEndOfLine) {
    return new ProblemDescriptor() {
      @Override
      public PsiElement getPsiElement() {
        return element;
      }

      @Override
      public @NotNull String getDescriptionTemplate() {
        return description;
      }

      @Override
      public @NotNull ProblemHighlightType getHighlightType() {
        return type;
      }

      @Override
      public LocalQuickFix @NotNull [] getFixes() {
        return fixes;
      }
    };
  }

  public @NotNull ProblemDescriptor createProblemDescriptor(@NotNull PsiElement element, @NotNull String description,
                                                            @org.jetbrains.annotations.Nullable LocalQuickFix fix, @NotNull ProblemHighlightType type,
                                                            boolean onTheFly) {
    return createProblemDescriptor(element, description, fix == null ? new LocalQuickFix[0] : new LocalQuickFix[]{fix}, type, onTheFly, false);
  }

  public @NotNull ProblemDescriptor createProblemDescriptor(@NotNull PsiElement element, @NotNull String description, boolean showTooltip,
                                                            @NotNull ProblemHighlightType type, boolean onTheFly,
                                                            LocalQuickFix @NotNull ... fixes) {
    return createProblemDescriptor(element, description, fixes, type, onTheFly, false);
  }

  public @NotNull ProblemDescriptor createProblemDescriptor(@NotNull PsiElement element, @NotNull String description,
                                                            LocalQuickFix @NotNull [] fixes, @NotNull ProblemHighlightType type,
                                                            boolean onTheFly) {
    return createProblemDescriptor(element, description, fixes, type, onTheFly, false);
  }

  /**
   * rangeInElement is dropped here, so the problem covers the whole element; the host marks only
   * that range.
   */
  public @NotNull ProblemDescriptor createProblemDescriptor(@NotNull PsiElement element,
                                                            @org.jetbrains.annotations.Nullable com.intellij.openapi.util.TextRange rangeInElement,
                                                            @NotNull String description, @NotNull ProblemHighlightType type,
                                                            boolean onTheFly, LocalQuickFix @NotNull ... fixes) {
    return createProblemDescriptor(element, description, fixes, type, onTheFly, false);
  }
}
