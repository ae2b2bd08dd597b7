// Stand-in for the host: the Spring plug-in's service that lists a facet's file sets.
package com.intellij.spring.facet;

import org.jetbrains.annotations.NotNull;

import java.util.LinkedHashSet;
import java.util.Set;

public class SpringFileSetService {
  private static final SpringFileSetService ourInstance = new SpringFileSetService();

  public static @NotNull SpringFileSetService getInstance() {
    return ourInstance;
  }

  public @NotNull Set<SpringFileSet> getModelProviderSets(@NotNull SpringFacet facet) {
    Object configuration = facet.getConfiguration();
    return configuration instanceof SpringFacetConfiguration
           ? new LinkedHashSet<>(((SpringFacetConfiguration)configuration).getAutodetectedFileSets()) : new LinkedHashSet<>();
  }
}
