package com.intellij.javascript.jest;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What JestUtil knows of a package that runs Jest: its bin file (relative to the package dir),
 * the predefined setup-tests file (null if none) and whether it is of the react-scripts family.
 */
final class JestPkgInfo {
  private final String myBinFilePath;
  private final String mySetupFilePath;
  private final boolean myReactScriptsFamily;

  JestPkgInfo(@NotNull String binFilePath, @Nullable String setupFilePath, boolean reactScriptsFamily) {
    myBinFilePath = binFilePath;
    mySetupFilePath = setupFilePath;
    myReactScriptsFamily = reactScriptsFamily;
  }

  @NotNull
  String getBinFilePath() {
    return myBinFilePath;
  }

  @Nullable
  String getSetupFilePath() {
    return mySetupFilePath;
  }

  boolean isReactScriptsFamily() {
    return myReactScriptsFamily;
  }
}
