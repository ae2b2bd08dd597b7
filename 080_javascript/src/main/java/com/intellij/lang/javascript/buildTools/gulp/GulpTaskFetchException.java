/*
 * The private constructor is reached only through two factories. newInvalidSettings builds the
 * message from the settings and carries no gulpfile or fetch fail, while newFetchFail wraps the
 * run details in a GulpTaskListFetchFail and resolves the gulpfile. The base receives the file,
 * the description and a flag that is true exactly when invalid settings are present.
 */
package com.intellij.lang.javascript.buildTools.gulp;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.lang.javascript.buildTools.base.JsbtTaskFetchException;
import com.intellij.openapi.vfs.LocalFileSystem;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Listing gulp tasks failed: either settings are invalid (nothing was run), or the gulp process failed (the fetch fail
 * holds its command line and output).
 */
public class GulpTaskFetchException extends JsbtTaskFetchException {
  private final List<GulpInvalidSetting> myInvalidSettings;
  /**
   * Null for exceptions made by newInvalidSettings.
   */
  private final GulpTaskListFetchFail myFetchFail;

  private GulpTaskFetchException(@NotNull String description,
                                 @Nullable String gulpfilePath,
                                 @NotNull List<GulpInvalidSetting> invalidSettings,
                                 @Nullable GulpTaskListFetchFail fetchFail) {
    // The path is looked up in the local file system; a path with no file there gives null, as
    // does the settings case.
    super(gulpfilePath != null ? LocalFileSystem.getInstance().findFileByPath(gulpfilePath) : null, description, !invalidSettings.isEmpty());
    // Copied so that later changes to the caller's list do not show through.
    myInvalidSettings = List.copyOf(invalidSettings);
    myFetchFail = fetchFail;
  }

  @NotNull
  public static GulpTaskFetchException newInvalidSettings(@NotNull List<GulpInvalidSetting> invalidSettings) {
    List<String> lines = new ArrayList<>();
    for (GulpInvalidSetting setting : invalidSettings) {
      lines.add(setting.getName() + ": " + setting.getErrorMessage());
    }
    // Settings named a and b with errors x and y give "a: x" and "b: y" on two lines; an empty
    // list gives an empty description and a false flag.
    return new GulpTaskFetchException(String.join("\n", lines), null, invalidSettings, null);
  }

  @NotNull
  public static GulpTaskFetchException newFetchFail(@NotNull String message,
                                                    @NotNull String gulpfilePath,
                                                    @NotNull GeneralCommandLine commandLine,
                                                    @Nullable ExecutionException executionException,
                                                    @Nullable ProcessHandler processHandler,
                                                    @Nullable ProcessOutput processOutput) {
    GulpTaskListFetchFail fetchFail =
      new GulpTaskListFetchFail(message, gulpfilePath, commandLine, executionException, processHandler, processOutput);
    // The empty settings list makes the base flag false; the text reads, for example, "Failed to
    // list gulp tasks in /p/gulpfile.js: exit 1".
    return new GulpTaskFetchException("Failed to list gulp tasks in " + gulpfilePath + ": " + message, gulpfilePath, List.of(), fetchFail);
  }

  @NotNull
  public List<GulpInvalidSetting> getInvalidSettings() {
    return myInvalidSettings;
  }

  @Nullable
  public GulpTaskListFetchFail getFetchFail() {
    return myFetchFail;
  }
}
