// Stand-in for the host: a kind of facet, registered in the descriptor, which makes its facets and their settings.
package com.intellij.facet;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.module.Module;

public abstract class FacetType<F extends Facet, C extends FacetConfiguration> {
  public static final ExtensionPointName<FacetType<?, ?>> EP_NAME = ExtensionPointName.create("com.intellij.facetType");

  private final FacetTypeId<F> myId;
  private final String myPresentableName;

  protected FacetType(FacetTypeId<F> id, String stringId, String presentableName) {
    myId = id;
    myPresentableName = presentableName;
  }

  public final FacetTypeId<F> getId() {
    return myId;
  }

  public String getPresentableName() {
    return myPresentableName;
  }

  public abstract C createDefaultConfiguration();

  public abstract F createFacet(Module module, String name, C configuration, Facet underlyingFacet);
}
