// Stand-in for the host: the web artifact types.
package com.intellij.javaee.web.artifact;

import com.intellij.packaging.artifacts.ArtifactType;

public class WebArtifactUtil {
  private static final WebArtifactUtil ourInstance = new WebArtifactUtil();
  private final ArtifactType myExplodedWar = new ArtifactType();
  private final ArtifactType myWar = new ArtifactType();

  public static WebArtifactUtil getInstance() {
    return ourInstance;
  }

  public ArtifactType getExplodedWarArtifactType() {
    return myExplodedWar;
  }

  public ArtifactType getWarArtifactType() {
    return myWar;
  }
}
