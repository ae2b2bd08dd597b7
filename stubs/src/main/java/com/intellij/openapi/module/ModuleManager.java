// Stand-in for the host: the modules of a project: one over the base directory of a project that has one.
package com.intellij.openapi.module;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ModuleManager {
  public static @NotNull ModuleManager getInstance(@NotNull Project project) {
    return project.getService(ModuleManager.class);
  }

  private final Module[] myModules;

  public ModuleManager(@Nullable Project project) {
    // Unlike the host, which reads the project's module files, this makes at most one module,
    // named after the project.
    myModules = project == null || project.getBasePath() == null ? new Module[0] : new Module[]{new Module() {
      @Override
      public @NotNull String getName() {
        return project.getName();
      }

      @Override
      public @NotNull Project getProject() {
        return project;
      }

      @Override
      public <T> T getService(@NotNull Class<T> serviceClass) {
        return com.intellij.ide.plugins.PluginDescriptorRegistry.getInstance().getService(this, serviceClass, "module");
      }
    }};
  }

  public Module @NotNull [] getModules() {
    return myModules.clone();
  }

  public @Nullable Module findModuleByName(@NotNull String name) {
    for (Module module : getModules()) {
      if (module.getName().equals(name)) return module;
    }
    return null;
  }
}
