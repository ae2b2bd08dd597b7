// Stand-in for the host: where in the war a Gradle web resource goes.
package org.jetbrains.plugins.gradle.model.data;

public enum WarDirectory {
  WAR_ROOT("/"), WEB_INF("WEB-INF");

  private final String myRelativePath;

  WarDirectory(String relativePath) {
    myRelativePath = relativePath;
  }

  public String getRelativePath() {
    return myRelativePath;
  }

  public boolean isCustomDirectory() {
    return false;
  }
}
