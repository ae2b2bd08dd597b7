// Stand-in for the host: an inspection run on one file.
package com.intellij.codeInspection;

import com.intellij.psi.PsiElementVisitor;
import org.jetbrains.annotations.NotNull;

public abstract class LocalInspectionTool {
  public @NotNull String getShortName() {
    String name = getClass().getSimpleName();
    return name.endsWith("Inspection") ? name.substring(0, name.length() - "Inspection".length()) : name;
  }

  /** The id problems are suppressed by; the short name unless the inspection gives another. */
  public @NotNull String getID() {
    return getShortName();
  }

  /** The group the settings list the inspection under. */
  public @NotNull String getGroupDisplayName() {
    return "";
  }

  /** The name the settings show; the descriptor's displayName where the inspection gives none. */
  public @NotNull String getDisplayName() {
    return getShortName();
  }

  public @NotNull com.intellij.codeHighlighting.HighlightDisplayLevel getDefaultLevel() {
    return com.intellij.codeHighlighting.HighlightDisplayLevel.WARNING;
  }

  /** Whether the inspection runs when the user has not set it. */
  public boolean isEnabledByDefault() {
    return true;
  }

  /** Whether the inspection's problems at the element are not shown; none is suppressed by default. */
  public boolean isSuppressedFor(@NotNull com.intellij.psi.PsiElement element) {
    return false;
  }

  /** The inspection's options panel; none by default. */
  public javax.swing.@org.jetbrains.annotations.Nullable JComponent createOptionsPanel() {
    return null;
  }

  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PsiElementVisitor() {
    };
  }

  /** Problems of the whole file; null when the inspection works through buildVisitor. */
  public ProblemDescriptor @org.jetbrains.annotations.Nullable [] checkFile(@NotNull com.intellij.psi.PsiFile file, @NotNull InspectionManager manager,
                                                                           boolean isOnTheFly) {
    return null;
  }
}
