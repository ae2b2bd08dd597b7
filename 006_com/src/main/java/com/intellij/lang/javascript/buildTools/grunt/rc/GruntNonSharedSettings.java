package com.intellij.lang.javascript.buildTools.grunt.rc;

import com.intellij.javascript.nodejs.util.NodePackage;

import org.jetbrains.annotations.NotNull;

/**
 * The per-user grunt settings: the grunt-cli package that runs the gruntfiles.
 */
public class GruntNonSharedSettings {
  private final NodePackage myGruntCliPackage;

  public GruntNonSharedSettings(@NotNull NodePackage gruntCliPackage) {
    myGruntCliPackage = gruntCliPackage;
  }

  @NotNull
  public NodePackage getGruntCliPackage() {
    return myGruntCliPackage;
  }

  /** The package directory with the platform's separators; empty when none is chosen or found. */
  @NotNull
  public String getGruntCliPackageDirPath() {
    return myGruntCliPackage.getSystemDependentPath();
  }
}
