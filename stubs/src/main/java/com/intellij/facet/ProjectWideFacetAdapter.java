// Stand-in for the host: listens to the facets of one type in a project.
package com.intellij.facet;

public abstract class ProjectWideFacetAdapter<F> {
  public void facetAdded(F facet) {
  }

  public void facetRemoved(F facet) {
  }

  public void facetConfigurationChanged(F facet) {
  }
}
