// Stand-in for the host: the $ProjectPath$ macro, the project's base directory.
package com.intellij.ide.macro;

import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProjectPathMacro extends Macro {
  @Override
  public @NotNull String getName() {
    return "ProjectPath";
  }

  @Override
  public @Nullable String expand(@NotNull DataContext dataContext) {
    Project project = CommonDataKeys.PROJECT.getData(dataContext);
    return project == null ? null : project.getBasePath();
  }
}
