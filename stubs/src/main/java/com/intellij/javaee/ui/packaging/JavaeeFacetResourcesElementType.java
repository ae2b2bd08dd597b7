// Stand-in for the host: the kind of layout element holding a Java EE facet's resources.
package com.intellij.javaee.ui.packaging;

import com.intellij.packaging.elements.PackagingElementType;

public class JavaeeFacetResourcesElementType extends PackagingElementType<JavaeeFacetResourcesPackagingElement> {
  private static final JavaeeFacetResourcesElementType ourInstance = new JavaeeFacetResourcesElementType();

  public static JavaeeFacetResourcesElementType getInstance() {
    return ourInstance;
  }
}
