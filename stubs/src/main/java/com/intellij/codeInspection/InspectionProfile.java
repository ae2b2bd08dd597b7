// Stand-in for the host: a set of inspections with their settings.
package com.intellij.codeInspection;

import com.intellij.codeInsight.daemon.HighlightDisplayKey;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface InspectionProfile {
  /** The profile's entry for the inspection of this short name, or null without one. */
  @Nullable com.intellij.codeInspection.ex.InspectionToolWrapper getInspectionTool(@NotNull String shortName, @Nullable Project project);

  /** The profile's entry for the inspection of this short name as it applies at the element, or null without one. */
  default @Nullable com.intellij.codeInspection.ex.InspectionToolWrapper getInspectionTool(@NotNull String shortName, @NotNull PsiElement element) {
    return getInspectionTool(shortName, element.getProject());
  }

  /** The level the profile gives the inspection at the element. */
  default @NotNull com.intellij.codeHighlighting.HighlightDisplayLevel getErrorLevel(@NotNull HighlightDisplayKey key, @Nullable PsiElement element) {
    return com.intellij.codeHighlighting.HighlightDisplayLevel.WARNING;
  }

  /** Switches the inspection of this short name on or off; the profile here keeps no settings. */
  default void setToolEnabled(@NotNull String shortName, boolean enabled) {
  }

  boolean isToolEnabled(@Nullable HighlightDisplayKey key, @Nullable PsiElement element);
}
