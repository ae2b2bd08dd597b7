// Stand-in for the host: module build targets compiled together.
package org.jetbrains.jps;

import org.jetbrains.jps.incremental.ModuleBuildTarget;
import org.jetbrains.jps.model.module.JpsModule;
import org.jetbrains.annotations.NotNull;

import java.util.LinkedHashSet;
import java.util.Set;

public class ModuleChunk {
  private final Set<ModuleBuildTarget> myTargets;

  public ModuleChunk(@NotNull Set<ModuleBuildTarget> targets) {
    myTargets = targets;
  }

  public @NotNull Set<ModuleBuildTarget> getTargets() {
    return myTargets;
  }

  public @NotNull Set<JpsModule> getModules() {
    Set<JpsModule> modules = new LinkedHashSet<>();
    for (ModuleBuildTarget target : myTargets) modules.add(target.getModule());
    return modules;
  }
}
