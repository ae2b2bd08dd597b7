// Stand-in for the host: the build scope of some modules.
package com.intellij.compiler.impl;

import com.intellij.openapi.compiler.CompileScope;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

/**
 * Ignores includeDependentModules, which the IDE's own scope honors.
 */
public class ModuleCompileScope implements CompileScope {
  private final Module[] myModules;

  public ModuleCompileScope(@NotNull Project project, Module @NotNull [] modules, boolean includeDependentModules) {
    myModules = modules;
  }

  public Module @NotNull [] getAffectedModules() {
    return myModules;
  }
}
