// Stand-in for the host: a quick fix of an inspection's problem.
package com.intellij.codeInspection;

public interface LocalQuickFix extends com.intellij.codeInsight.intention.FileModifier {
  LocalQuickFix[] EMPTY_ARRAY = new LocalQuickFix[0];

  /**
   * Abstract in the host interface; here it falls back to the class's simple name.
   */
  default @org.jetbrains.annotations.NotNull String getFamilyName() {
    return getClass().getSimpleName();
  }

  default void applyFix(@org.jetbrains.annotations.NotNull com.intellij.openapi.project.Project project,
                        @org.jetbrains.annotations.NotNull ProblemDescriptor descriptor) {
  }

  default @org.jetbrains.annotations.NotNull String getName() {
    return getFamilyName();
  }

  default boolean startInWriteAction() {
    return true;
  }

  default boolean availableInBatchMode() {
    return true;
  }
}
