/*
 * Facet that wraps a fixed AjFacetConfiguration, with a static lookup that finds a module's
 * AspectJ facet through the facet manager by the shared type id.
 */
package com.intellij.lang.aspectj.facet;

import com.intellij.facet.Facet;
import com.intellij.facet.FacetConfiguration;
import com.intellij.facet.FacetManager;
import com.intellij.facet.FacetTypeId;
import com.intellij.openapi.module.Module;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The AspectJ facet of a module; its configuration holds the module's AspectJ settings.
 */
public class AjFacet implements Facet {
  /**
   * The facet type registers with this same id, which is what lets getInstance find facets that
   * type created.
   */
  public static final FacetTypeId<AjFacet> ID = new FacetTypeId<>("AspectJ");

  private final AjFacetConfiguration myConfiguration;

  public AjFacet(@NotNull AjFacetConfiguration configuration) {
    myConfiguration = configuration;
  }

  @Override
  public String getName() {
    return "AspectJ";
  }

  @NotNull
  public FacetConfiguration getConfiguration() {
    return myConfiguration;
  }

  @Nullable
  public static AjFacet getInstance(@NotNull Module module) {
    // Null when the module has no AspectJ facet.
    return FacetManager.getInstance(module).getFacetByType(ID);
  }
}
