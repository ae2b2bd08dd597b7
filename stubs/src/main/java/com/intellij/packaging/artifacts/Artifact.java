// Stand-in for the host: an artifact (a build output such as a war) of the project.
package com.intellij.packaging.artifacts;

public interface Artifact {
  ArtifactType getArtifactType();
}
