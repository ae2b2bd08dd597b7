/*
 * Holds the shared values of a grunt run configuration in final fields that only the Builder
 * fills. To change a value, copy the settings into a builder with builder(settings), call the
 * setters and build a new instance. A fresh builder starts from the project interpreter, empty
 * Node options, an empty gruntfile path, no tasks, both flags off and the default environment.
 * GruntRunProfileState reads these getters when it assembles the command line.
 */
package com.intellij.lang.javascript.buildTools.grunt.rc;

import com.intellij.execution.configuration.EnvironmentVariablesData;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterRef;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The shared settings of a grunt run configuration: the Node interpreter with its options and environment, the
 * gruntfile and the tasks with the --force and --verbose flags. The grunt-cli package lives in GruntNonSharedSettings.
 * Immutable; changed through a builder.
 */
public final class GruntRunSettings {
  private final NodeJsInterpreterRef myInterpreterRef;
  private final String myNodeOptions;
  private final String myGruntfilePath;
  private final List<String> myTasks;
  private final boolean myForceExecution;
  private final boolean myVerboseMode;
  private final EnvironmentVariablesData myEnvData;

  private GruntRunSettings(@NotNull Builder builder) {
    myInterpreterRef = builder.myInterpreterRef;
    myNodeOptions = builder.myNodeOptions;
    myGruntfilePath = builder.myGruntfilePath;
    // List.copyOf stores an unmodifiable copy, so later changes to the list given to setTasks
    // never reach built settings. It throws NullPointerException if the list holds a null task.
    myTasks = List.copyOf(builder.myTasks);
    myForceExecution = builder.myForceExecution;
    myVerboseMode = builder.myVerboseMode;
    myEnvData = builder.myEnvData;
  }

  @NotNull
  public NodeJsInterpreterRef getInterpreterRef() {
    return myInterpreterRef;
  }

  @NotNull
  public String getNodeOptions() {
    return myNodeOptions;
  }

  @NotNull
  public String getGruntfilePath() {
    return myGruntfilePath;
  }

  @NotNull
  public List<String> getTasks() {
    // The list is unmodifiable, so a different task list has to go through the builder.
    return myTasks;
  }

  public boolean isForceExecution() {
    return myForceExecution;
  }

  public boolean isVerboseMode() {
    return myVerboseMode;
  }

  @NotNull
  public EnvironmentVariablesData getEnvData() {
    return myEnvData;
  }

  /** A builder starting from the given settings. */
  @NotNull
  public static Builder builder(@NotNull GruntRunSettings settings) {
    return new Builder(settings);
  }

  public static final class Builder {
    /**
     * These defaults apply only to the no-argument constructor. For example, new Builder().build()
     * has the project interpreter, "" for both strings, no tasks and both flags false.
     */
    private NodeJsInterpreterRef myInterpreterRef = NodeJsInterpreterRef.createProjectRef();
    private String myNodeOptions = "";
    private String myGruntfilePath = "";
    private List<String> myTasks = List.of();
    private boolean myForceExecution;
    private boolean myVerboseMode;
    private EnvironmentVariablesData myEnvData = EnvironmentVariablesData.DEFAULT;

    public Builder() {
    }

    public Builder(@NotNull GruntRunSettings settings) {
      myInterpreterRef = settings.myInterpreterRef;
      myNodeOptions = settings.myNodeOptions;
      myGruntfilePath = settings.myGruntfilePath;
      // This shares the settings' unmodifiable list, which is harmless because setTasks replaces
      // the list instead of changing it.
      myTasks = settings.myTasks;
      myForceExecution = settings.myForceExecution;
      myVerboseMode = settings.myVerboseMode;
      myEnvData = settings.myEnvData;
    }

    @NotNull
    public Builder setInterpreterRef(@NotNull NodeJsInterpreterRef interpreterRef) {
      myInterpreterRef = interpreterRef;
      return this;
    }

    @NotNull
    public Builder setNodeOptions(@NotNull String nodeOptions) {
      myNodeOptions = nodeOptions;
      return this;
    }

    @NotNull
    public Builder setGruntfilePath(@NotNull String gruntfilePath) {
      myGruntfilePath = gruntfilePath;
      return this;
    }

    @NotNull
    public Builder setTasks(@NotNull List<String> tasks) {
      // The list is kept by reference until build, so changes made to it before build do show up
      // in the result.
      myTasks = tasks;
      return this;
    }

    @NotNull
    public Builder setForceExecution(boolean forceExecution) {
      myForceExecution = forceExecution;
      return this;
    }

    @NotNull
    public Builder setVerboseMode(boolean verboseMode) {
      myVerboseMode = verboseMode;
      return this;
    }

    @NotNull
    public Builder setEnvData(@NotNull EnvironmentVariablesData envData) {
      myEnvData = envData;
      return this;
    }

    @NotNull
    public GruntRunSettings build() {
      // Each call makes a new instance, so one builder can produce several settings that differ by
      // the setters called in between.
      return new GruntRunSettings(this);
    }
  }
}
