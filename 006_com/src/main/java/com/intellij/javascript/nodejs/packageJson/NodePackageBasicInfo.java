package com.intellij.javascript.nodejs.packageJson;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A package name with its one-line description, as the popular-package list stores it. */
public class NodePackageBasicInfo {
  private final String myName;
  private final String myDescription;

  public NodePackageBasicInfo(@NotNull String name, @Nullable String description) {
    myName = name;
    myDescription = description;
  }

  public @NotNull String getName() {
    return myName;
  }

  public @Nullable String getDescription() {
    return myDescription;
  }
}
