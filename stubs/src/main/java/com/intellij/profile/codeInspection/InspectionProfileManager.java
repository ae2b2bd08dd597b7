// Stand-in for the host: the inspection profiles of a project; the current one is the project's profile.
package com.intellij.profile.codeInspection;

import com.intellij.codeInspection.InspectionProfile;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public class InspectionProfileManager {
  private final Project myProject;

  private InspectionProfileManager(@NotNull Project project) {
    myProject = project;
  }

  public static @NotNull InspectionProfileManager getInstance(@NotNull Project project) {
    return new InspectionProfileManager(project);
  }

  public @NotNull com.intellij.codeInspection.ex.InspectionProfileImpl getCurrentProfile() {
    return new com.intellij.codeInspection.ex.InspectionProfileImpl(InspectionProjectProfileManager.getInstance(myProject).getCurrentProfile());
  }
}
