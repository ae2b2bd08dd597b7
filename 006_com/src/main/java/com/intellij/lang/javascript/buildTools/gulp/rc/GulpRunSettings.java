/*
 * Holds the shared settings of a gulp run in final fields copied from a Builder, which starts
 * either from empty defaults or from an existing instance. The task list is copied into an
 * unmodifiable list at build time. The gulpfile path is kept exactly as given and converted to
 * forward slashes only on request.
 */
package com.intellij.lang.javascript.buildTools.gulp.rc;

import com.intellij.execution.configuration.EnvironmentVariablesData;
import com.intellij.openapi.util.io.FileUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The shared settings of a gulp run configuration: the gulpfile, the tasks with their arguments, and the Node
 * options and environment. The interpreter and the gulp package live in GulpNonSharedSettings. Immutable; changed
 * through a builder.
 */
public final class GulpRunSettings {
  private final String myGulpfilePath;
  private final List<String> myTasks;
  private final String myArguments;
  private final String myNodeOptions;
  private final EnvironmentVariablesData myEnvData;

  private GulpRunSettings(@NotNull Builder builder) {
    myGulpfilePath = builder.myGulpfilePath;
    // The copy is unmodifiable and detached from the builder's list. A null task makes it throw
    // NullPointerException.
    myTasks = List.copyOf(builder.myTasks);
    myArguments = builder.myArguments;
    myNodeOptions = builder.myNodeOptions;
    myEnvData = builder.myEnvData;
  }

  @NotNull
  public String getGulpfilePath() {
    return myGulpfilePath;
  }

  /** The gulpfile path with forward slashes, as virtual file paths have it. */
  @NotNull
  public String getGulpfileSystemIndependentPath() {
    // For example, "C:\proj\gulpfile.js" becomes "C:/proj/gulpfile.js", and a path that already
    // uses forward slashes comes back unchanged.
    return FileUtil.toSystemIndependentName(myGulpfilePath);
  }

  @NotNull
  public List<String> getTasks() {
    return myTasks;
  }

  @NotNull
  public String getArguments() {
    return myArguments;
  }

  @NotNull
  public String getNodeOptions() {
    return myNodeOptions;
  }

  @NotNull
  public EnvironmentVariablesData getEnvData() {
    return myEnvData;
  }

  public static final class Builder {
    /**
     * These defaults apply only to the no-argument constructor: every string is empty, there are
     * no tasks and the environment is the default one.
     */
    private String myGulpfilePath = "";
    private List<String> myTasks = List.of();
    private String myArguments = "";
    private String myNodeOptions = "";
    private EnvironmentVariablesData myEnvData = EnvironmentVariablesData.DEFAULT;

    public Builder() {
    }

    public Builder(@NotNull GulpRunSettings settings) {
      myGulpfilePath = settings.myGulpfilePath;
      // This shares the existing unmodifiable list, which is harmless because setTasks replaces
      // the list instead of changing it.
      myTasks = settings.myTasks;
      myArguments = settings.myArguments;
      myNodeOptions = settings.myNodeOptions;
      myEnvData = settings.myEnvData;
    }

    @NotNull
    public Builder setGulpfilePath(@NotNull String gulpfilePath) {
      myGulpfilePath = gulpfilePath;
      return this;
    }

    @NotNull
    public Builder setTasks(@NotNull List<String> tasks) {
      // The list is kept by reference until build, so any change made to it before build is
      // carried into the result.
      myTasks = tasks;
      return this;
    }

    @NotNull
    public Builder setArguments(@NotNull String arguments) {
      myArguments = arguments;
      return this;
    }

    @NotNull
    public Builder setNodeOptions(@NotNull String nodeOptions) {
      myNodeOptions = nodeOptions;
      return this;
    }

    @NotNull
    public Builder setEnvData(@NotNull EnvironmentVariablesData envData) {
      myEnvData = envData;
      return this;
    }

    @NotNull
    public GulpRunSettings build() {
      return new GulpRunSettings(this);
    }
  }
}
