// Stand-in for the host: a module of a project.
package com.intellij.openapi.module;

import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public interface Module extends ComponentManager, com.intellij.openapi.util.UserDataHolder {
  /**
   * A fixed name; the host gives the module's own.
   */
  default @NotNull String getName() {
    return "module";
  }

  default @NotNull Project getProject() {
    return com.intellij.openapi.project.ProjectManager.getInstance().getDefaultProject();
  }
}
