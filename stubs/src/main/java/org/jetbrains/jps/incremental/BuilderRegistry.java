// Stand-in for the host: the build-process builders by category; no others are loaded here.
package org.jetbrains.jps.incremental;

import org.jetbrains.annotations.NotNull;

import java.util.List;

public class BuilderRegistry {
  private static final BuilderRegistry ourInstance = new BuilderRegistry();

  public static @NotNull BuilderRegistry getInstance() {
    return ourInstance;
  }

  public @NotNull List<ModuleLevelBuilder> getBuilders(@NotNull BuilderCategory category) {
    return List.of();
  }
}
