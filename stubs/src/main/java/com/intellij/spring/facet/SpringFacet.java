// Stand-in for the host: the Spring facet of a module (no module has one here).
package com.intellij.spring.facet;

import com.intellij.openapi.module.Module;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * getInstance gives null for any module; the plug-in returns the module's facet.
 */
public class SpringFacet {
  private final Module myModule;
  private final SpringFacetConfiguration myConfiguration = new SpringFacetConfiguration();

  public SpringFacet(@NotNull Module module) {
    myModule = module;
  }

  public static @Nullable SpringFacet getInstance(@Nullable Module module) {
    return null;
  }

  public @NotNull Module getModule() {
    return myModule;
  }

  public @NotNull Object getConfiguration() {
    return myConfiguration;
  }

  public static final com.intellij.facet.FacetTypeId<SpringFacet> FACET_TYPE_ID = new com.intellij.facet.FacetTypeId<>("spring");
}
