/*
 * Immutable pair of per-user paths, the node interpreter and the gulp package directory, which
 * GulpUtil.checkConfiguration validates before a run.
 */
package com.intellij.lang.javascript.buildTools.gulp.rc;

import org.jetbrains.annotations.NotNull;

/**
 * The per-user gulp settings: the Node.js interpreter and the gulp package directory.
 */
public class GulpNonSharedSettings {
  private final String myNodeInterpreterPath;
  private final String myGulpPackageDirPath;

  /**
   * Paths are stored as given, with no trimming or check. Empty strings are allowed here and
   * rejected only by checkConfiguration.
   */
  public GulpNonSharedSettings(@NotNull String nodeInterpreterPath, @NotNull String gulpPackageDirPath) {
    myNodeInterpreterPath = nodeInterpreterPath;
    myGulpPackageDirPath = gulpPackageDirPath;
  }

  @NotNull
  public String getNodeInterpreterPath() {
    return myNodeInterpreterPath;
  }

  @NotNull
  public String getGulpPackageDirPath() {
    return myGulpPackageDirPath;
  }
}
