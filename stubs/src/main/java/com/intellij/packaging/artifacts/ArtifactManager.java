// Stand-in for the host: the artifacts of a project.
package com.intellij.packaging.artifacts;

import com.intellij.openapi.project.Project;
import com.intellij.packaging.elements.PackagingElementResolvingContext;

public class ArtifactManager {
  private static final ArtifactManager ourInstance = new ArtifactManager();

  /**
   * Ignores the project; all projects share one instance.
   */
  public static ArtifactManager getInstance(Project project) {
    return ourInstance;
  }

  public PackagingElementResolvingContext getResolvingContext() {
    return new PackagingElementResolvingContext() { };
  }
}
