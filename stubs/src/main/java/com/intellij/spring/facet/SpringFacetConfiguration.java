// Stand-in for the host: the Spring facet's settings: its file sets.
package com.intellij.spring.facet;

import org.jetbrains.annotations.NotNull;

import java.util.LinkedHashSet;
import java.util.Set;

public class SpringFacetConfiguration {
  private final Set<SpringFileSet> myAutodetected = new LinkedHashSet<>();

  public void registerAutodetectedFileSet(@NotNull SpringFileSet fileSet) {
    myAutodetected.add(fileSet);
  }

  public @NotNull Set<SpringFileSet> getAutodetectedFileSets() {
    return myAutodetected;
  }
}
