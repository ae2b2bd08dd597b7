package com.intellij.lang.javascript.buildTools.base;

import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Listing the tasks of a buildfile failed: the buildfile cannot be read, or the settings used to list its tasks are invalid.
 */
public class JsbtTaskFetchException extends Exception {
  private final VirtualFile myBuildfile;
  private final boolean myInvalidSettings;

  protected JsbtTaskFetchException(@Nullable VirtualFile buildfile, @NotNull String description, boolean invalidSettings) {
    super(description);
    myBuildfile = buildfile;
    myInvalidSettings = invalidSettings;
  }

  @NotNull
  public static JsbtTaskFetchException newGenericException(@NotNull VirtualFile buildfile, @NotNull String description) {
    return new JsbtTaskFetchException(buildfile, description, false);
  }

  @NotNull
  public static JsbtTaskFetchException newBuildfileSyntaxError(@NotNull VirtualFile buildfile) {
    return new JsbtTaskFetchException(buildfile, "Syntax error in " + buildfile.getPath(), false);
  }

  @Nullable
  public VirtualFile getBuildfile() {
    return myBuildfile;
  }

  @NotNull
  public String getDescription() {
    return getMessage();
  }

  /** The details of the failed external process, if the listing ran one; none here. */
  @Nullable
  public JsbtTaskListFetchFail getFetchFail() {
    return null;
  }

  public boolean hasInvalidSettings() {
    return myInvalidSettings;
  }
}
