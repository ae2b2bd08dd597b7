// Stand-in for the host: the IDE's name and build.
package com.intellij.openapi.application;

import com.intellij.openapi.util.BuildNumber;

public class ApplicationInfo {
  private static final ApplicationInfo INSTANCE = new ApplicationInfo();

  public static ApplicationInfo getInstance() {
    return INSTANCE;
  }

  public BuildNumber getBuild() {
    return new BuildNumber("SNAPSHOT");
  }

  /** Whether this is an early-access build (the stand-in host is a release build). */
  public boolean isEAP() {
    return false;
  }
}
