// Stand-in for the host: the editable list of modules of a project.
package com.intellij.openapi.module;

import org.jetbrains.annotations.NotNull;

public interface ModifiableModuleModel {
  @NotNull Module newModule(@NotNull String name);
}
