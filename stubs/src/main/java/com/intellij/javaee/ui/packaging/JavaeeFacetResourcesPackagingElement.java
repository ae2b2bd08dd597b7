// Stand-in for the host: the layout element holding a Java EE facet's resources.
package com.intellij.javaee.ui.packaging;

import com.intellij.javaee.facet.JavaeeFacet;
import com.intellij.packaging.elements.PackagingElement;
import com.intellij.packaging.elements.PackagingElementResolvingContext;

public interface JavaeeFacetResourcesPackagingElement extends PackagingElement<Object> {
  JavaeeFacet findFacet(PackagingElementResolvingContext context);
}
