// Stand-in for the host: tells listeners about the facets of a type in a project (no facets here).
package com.intellij.facet;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public class ProjectWideFacetListenersRegistry {
  public static @NotNull ProjectWideFacetListenersRegistry getInstance(@NotNull Project project) {
    return project.getService(ProjectWideFacetListenersRegistry.class);
  }

  public <F> void registerListener(@NotNull FacetTypeId<F> typeId, @NotNull ProjectWideFacetAdapter<F> listener, @NotNull Disposable parentDisposable) {
  }
}
