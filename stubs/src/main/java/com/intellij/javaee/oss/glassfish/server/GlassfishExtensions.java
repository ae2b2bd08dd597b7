// Stand-in for the host: the file extensions GlassFish accepts for each artifact type (none known here).
package com.intellij.javaee.oss.glassfish.server;

import com.intellij.packaging.artifacts.ArtifactType;

public class GlassfishExtensions {
  private static final GlassfishExtensions ourInstance = new GlassfishExtensions();

  public static GlassfishExtensions getInstance() {
    return ourInstance;
  }

  public boolean isValidExtension(ArtifactType type, String extension) {
    return false;
  }
}
