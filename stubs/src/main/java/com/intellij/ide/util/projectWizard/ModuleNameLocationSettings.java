// Stand-in for the host: the module name and location fields of a wizard step.
package com.intellij.ide.util.projectWizard;

import org.jetbrains.annotations.NotNull;

public interface ModuleNameLocationSettings {
  @NotNull String getModuleName();

  void setModuleName(@NotNull String moduleName);

  @NotNull String getModuleContentRoot();

  void setModuleContentRoot(@NotNull String path);
}
