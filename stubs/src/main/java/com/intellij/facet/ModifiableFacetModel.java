// Stand-in for the host: the editable facets of a module.
package com.intellij.facet;

import com.intellij.openapi.roots.ProjectModelExternalSource;

import java.util.Collection;

public interface ModifiableFacetModel {
  <F> Collection<F> getFacetsByType(FacetTypeId<F> typeId);

  void removeFacet(Facet facet);

  void addFacet(Facet facet, ProjectModelExternalSource externalSource);
}
