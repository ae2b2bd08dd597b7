// Stand-in for the host: what a plug-in hands the build process: its builders (found through java.util.ServiceLoader).
package org.jetbrains.jps.incremental;

import org.jetbrains.annotations.NotNull;

import java.util.List;

public abstract class BuilderService {
  public @NotNull List<? extends ModuleLevelBuilder> createModuleLevelBuilders() {
    return List.of();
  }
}
