// Stand-in for the host: finds the Java EE facets packed into an artifact (no facets here).
package com.intellij.javaee.artifact;

import com.intellij.javaee.facet.JavaeeFacet;
import com.intellij.openapi.project.Project;
import com.intellij.packaging.artifacts.Artifact;
import com.intellij.packaging.elements.PackagingElementResolvingContext;

import java.util.Collection;
import java.util.Collections;

public class JavaeeArtifactUtil {
  private static final JavaeeArtifactUtil ourInstance = new JavaeeArtifactUtil();

  public static JavaeeArtifactUtil getInstance() {
    return ourInstance;
  }

  public Collection<JavaeeFacet> getFacetsIncludedInArtifact(Project project, Artifact artifact, PackagingElementResolvingContext context) {
    return Collections.emptyList();
  }

  public com.intellij.packaging.elements.PackagingElement<?> createFacetResourcesElement(JavaeeFacet facet) {
    // This is always null in this stub; the host builds a packaging element for the facet's
    // resources.
    return null;
  }
}
