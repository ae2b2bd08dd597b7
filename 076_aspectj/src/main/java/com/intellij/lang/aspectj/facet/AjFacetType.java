package com.intellij.lang.aspectj.facet;

import com.intellij.facet.Facet;
import com.intellij.facet.FacetType;
import com.intellij.openapi.module.Module;

/**
 * The AspectJ facet type, through which the host makes the facet and its configuration.
 */
public class AjFacetType extends FacetType<AjFacet, AjFacetConfiguration> {
  public AjFacetType() {
    super(AjFacet.ID, "AspectJ", "AspectJ");
  }

  @Override
  public AjFacetConfiguration createDefaultConfiguration() {
    return new AjFacetConfiguration();
  }

  @Override
  public AjFacet createFacet(Module module, String name, AjFacetConfiguration configuration, Facet underlyingFacet) {
    return new AjFacet(configuration);
  }
}
