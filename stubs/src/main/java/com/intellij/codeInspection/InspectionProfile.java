// Stand-in for the host: a set of inspections with their settings.
package com.intellij.codeInspection;

import com.intellij.codeInsight.daemon.HighlightDisplayKey;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface InspectionProfile {
  /** The profile's entry for the inspection of this short name, or null without one. */
  @Nullable Object getInspectionTool(@NotNull String shortName, @Nullable Project project);

  boolean isToolEnabled(@Nullable HighlightDisplayKey key, @Nullable PsiElement element);
}
