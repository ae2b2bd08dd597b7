// Stand-in for the host: the kind of web facets (its instance comes from the descriptor-less host: none here).
package com.intellij.javaee.web.facet;

import com.intellij.javaee.facet.JavaeeFacetType;

public abstract class WebFacetType extends JavaeeFacetType<WebFacet, WebFacetConfiguration> {
  public static WebFacetType getInstance() {
    return null;
  }
}
