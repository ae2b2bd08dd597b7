// Stand-in for the host: the base of a project component.
package com.intellij.openapi.components;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

/**
 * Unlike the platform's, it implements no ProjectComponent here.
 */
public abstract class AbstractProjectComponent {
  protected final Project myProject;

  protected AbstractProjectComponent(Project project) {
    myProject = project;
  }

  public void initComponent() {
  }

  public void projectOpened() {
  }

  public void projectClosed() {
  }

  public @NotNull String getComponentName() {
    return getClass().getName();
  }
}
