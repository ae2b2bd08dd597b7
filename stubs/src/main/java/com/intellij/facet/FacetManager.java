// Stand-in for the host: the facets of a module (none are set up here).
package com.intellij.facet;

import com.intellij.openapi.module.Module;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FacetManager {
  private static final FacetManager INSTANCE = new FacetManager();

  public static FacetManager getInstance(@NotNull Module module) {
    return INSTANCE;
  }

  @Nullable
  public <F extends Facet> F getFacetByType(@NotNull FacetTypeId<F> typeId) {
    return null;
  }
}
