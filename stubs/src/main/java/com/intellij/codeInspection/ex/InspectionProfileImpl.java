// Stand-in for the host: the profile class behind a project's inspection profile; it answers as the profile it wraps.
package com.intellij.codeInspection.ex;

import com.intellij.codeInsight.daemon.HighlightDisplayKey;
import com.intellij.codeInspection.InspectionProfile;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * getErrorLevel is not passed to the wrapped profile, so it answers with the interface default
 * WARNING.
 */
public class InspectionProfileImpl implements InspectionProfile {
  private final InspectionProfile myProfile;

  public InspectionProfileImpl(@NotNull InspectionProfile profile) {
    myProfile = profile;
  }

  @Override
  public @Nullable InspectionToolWrapper getInspectionTool(@NotNull String shortName, @Nullable Project project) {
    return myProfile.getInspectionTool(shortName, project);
  }

  @Override
  public void setToolEnabled(@NotNull String shortName, boolean enabled) {
    myProfile.setToolEnabled(shortName, enabled);
  }

  @Override
  public boolean isToolEnabled(@Nullable HighlightDisplayKey key, @Nullable PsiElement element) {
    return myProfile.isToolEnabled(key, element);
  }
}
