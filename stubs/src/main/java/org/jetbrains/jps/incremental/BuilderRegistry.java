// Stand-in for the host: the build-process builders by category, from the builder services on the class path.
package org.jetbrains.jps.incremental;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

/**
 * Only module-level builders are gathered here, while the JPS registry also keeps the target
 * builders that services create.
 */
public class BuilderRegistry {
  private static final BuilderRegistry ourInstance = new BuilderRegistry();
  private final List<ModuleLevelBuilder> myBuilders = new ArrayList<>();

  private BuilderRegistry() {
    for (BuilderService service : ServiceLoader.load(BuilderService.class, BuilderRegistry.class.getClassLoader())) {
      myBuilders.addAll(service.createModuleLevelBuilders());
    }
  }

  public static @NotNull BuilderRegistry getInstance() {
    return ourInstance;
  }

  public @NotNull List<ModuleLevelBuilder> getBuilders(@NotNull BuilderCategory category) {
    List<ModuleLevelBuilder> result = new ArrayList<>();
    for (ModuleLevelBuilder builder : myBuilders) {
      if (builder.getCategory() == category) result.add(builder);
    }
    return result;
  }
}
