// Stand-in for the host: the usual SDK implementation.
package com.intellij.openapi.projectRoots.impl;

import com.intellij.openapi.projectRoots.Sdk;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProjectJdkImpl implements Sdk {
  private final String myName;
  private String myHomePath;

  /**
   * Keeps no SDK type; getSdkType gives null, unlike IntelliJ.
   */
  public ProjectJdkImpl(@NotNull String name) {
    myName = name;
  }

  @Override
  public @NotNull String getName() {
    return myName;
  }

  @Override
  public @Nullable String getHomePath() {
    return myHomePath;
  }

  public void setHomePath(@Nullable String path) {
    myHomePath = path;
  }
}
