// Stand-in for the host: the REST plug-in's resources view panel; its filters read the project's REST view settings.
package com.intellij.ws.rest.view;

import com.intellij.openapi.project.Project;
import com.intellij.ws.rest.RSProjectComponent;
import org.jetbrains.annotations.NotNull;

public class RSViewFinderRecursivePanel {
  private final Project myProject;

  public RSViewFinderRecursivePanel(@NotNull Project project) {
    myProject = project;
  }

  public @NotNull Project getProject() {
    return myProject;
  }

  private RSProjectComponent.Settings settings() {
    RSProjectComponent.Settings settings = RSProjectComponent.getInstance(myProject).getState();
    return settings != null ? settings : new RSProjectComponent.Settings();
  }

  public boolean isShowResourcesView() {
    return settings().myShowResourcesView;
  }

  public boolean isShowAllResources() {
    return settings().myShowAllResources;
  }

  public boolean isShowGet() {
    return settings().myShowGetResources;
  }

  public boolean isShowPut() {
    return settings().myShowPutResources;
  }

  public boolean isShowPost() {
    return settings().myShowPostResources;
  }

  public boolean isShowDelete() {
    return settings().myShowDeleteResources;
  }

  public void updatePanel() {
  }
}
