// Stand-in for the host: ranks a context's dependencies by proximity to a directory.
package com.intellij.webSymbols.context;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

public interface DependencyProximityProvider {
  @NotNull Result calculateProximity(@NotNull Project project,
                                     @NotNull VirtualFile dir,
                                     @NotNull Set<String> dependencies,
                                     @NotNull DependenciesKind dependenciesKind);

  enum DependenciesKind { PackageManagerDependency, IdeLibrary }

  final class Result {
    public final Map<String, Double> dependency2proximity;
    public final Collection<? extends ModificationTracker> modificationTrackers;

    public Result() {
      this(Collections.emptyMap(), Collections.emptyList());
    }

    public Result(@NotNull Map<String, Double> dependency2proximity) {
      this(dependency2proximity, Collections.emptyList());
    }

    public Result(@NotNull Map<String, Double> dependency2proximity,
                  @NotNull Collection<? extends ModificationTracker> modificationTrackers) {
      this.dependency2proximity = dependency2proximity;
      this.modificationTrackers = modificationTrackers;
    }
  }
}
