/*
 * Holds the settings of an npm run in final fields. Only Builder.build reaches the private
 * constructor, and the builders themselves come only from builder(), builder(settings) and
 * toBuilder. To change a setting, copy it into a builder, set values and build a new instance.
 * NpmRunConfiguration then swaps in the whole object and reads the command and script names to
 * name itself. The package.json path is stored as given, and the two path getters convert its
 * separators on request.
 */
package com.intellij.lang.javascript.buildTools.npm.rc;

import com.intellij.execution.configuration.EnvironmentVariablesData;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterRef;
import com.intellij.javascript.nodejs.util.NodePackageRef;
import com.intellij.openapi.util.io.FileUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The settings of an npm run configuration: the package.json, the npm command with its scripts and arguments, and
 * the Node.js interpreter with its options and environment. Immutable; changed through a builder.
 */
public final class NpmRunSettings {
  private final String myPackageJsonPath;
  private final NpmCommand myCommand;
  private final List<String> myScriptNames;
  private final String myArguments;
  private final NodeJsInterpreterRef myInterpreterRef;
  private final String myNodeOptions;
  private final EnvironmentVariablesData myEnvData;
  private final NodePackageRef myPackageManagerPackageRef;

  private NpmRunSettings(@NotNull Builder builder) {
    myPackageJsonPath = builder.myPackageJsonPath;
    myCommand = builder.myCommand;
    // The script names are copied into an unmodifiable list that is detached from the builder's
    // list. A null name makes the copy throw NullPointerException.
    myScriptNames = List.copyOf(builder.myScriptNames);
    myArguments = builder.myArguments;
    myInterpreterRef = builder.myInterpreterRef;
    myNodeOptions = builder.myNodeOptions;
    myEnvData = builder.myEnvData;
    myPackageManagerPackageRef = builder.myPackageManagerPackageRef;
  }

  @NotNull
  public String getPackageJsonPath() {
    return myPackageJsonPath;
  }

  /** The package.json path with the separators of this system, as files of the disk take it. */
  @NotNull
  public String getPackageJsonSystemDependentPath() {
    // For example, on Windows "C:/p/package.json" becomes "C:\p\package.json", while on Unix-like
    // systems the path is unchanged.
    return FileUtil.toSystemDependentName(myPackageJsonPath);
  }

  /** The package.json path with forward slashes, as virtual file paths have it. */
  @NotNull
  public String getPackageJsonSystemIndependentPath() {
    // For example, "C:\p\package.json" becomes "C:/p/package.json", and a path that already uses
    // forward slashes comes back unchanged.
    return FileUtil.toSystemIndependentName(myPackageJsonPath);
  }

  @NotNull
  public NpmCommand getCommand() {
    return myCommand;
  }

  @NotNull
  public List<String> getScriptNames() {
    // The list is unmodifiable, so different script names have to go through the builder.
    return myScriptNames;
  }

  @NotNull
  public String getArguments() {
    return myArguments;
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
  public EnvironmentVariablesData getEnvData() {
    return myEnvData;
  }

  /** The package manager to run with; the project's one unless set. */
  @NotNull
  public NodePackageRef getPackageManagerPackageRef() {
    return myPackageManagerPackageRef;
  }

  @NotNull
  public Builder toBuilder() {
    // This gives the same result as builder(this): a builder holding these values, which the
    // settings themselves keep unchanged.
    return new Builder(this);
  }

  @NotNull
  public static Builder builder() {
    return new Builder();
  }

  @NotNull
  public static Builder builder(@NotNull NpmRunSettings settings) {
    return new Builder(settings);
  }

  public static final class Builder {
    private String myPackageJsonPath = "";
    /**
     * The default is RUN_SCRIPT with no scripts. For such settings,
     * NpmRunConfiguration.setGeneratedName falls back to the command's CLI option as the name.
     */
    private NpmCommand myCommand = NpmCommand.RUN_SCRIPT;
    private List<String> myScriptNames = List.of();
    private String myArguments = "";
    private NodeJsInterpreterRef myInterpreterRef = NodeJsInterpreterRef.createProjectRef();
    private String myNodeOptions = "";
    private EnvironmentVariablesData myEnvData = EnvironmentVariablesData.DEFAULT;
    // The project's package manager, by the reference name NpmUtil gives it.
    private NodePackageRef myPackageManagerPackageRef = NodePackageRef.create("Project");

    /**
     * Both builder constructors are private, so builders can only be made through the static
     * factories and toBuilder.
     */
    private Builder() {
    }

    private Builder(@NotNull NpmRunSettings settings) {
      myPackageJsonPath = settings.myPackageJsonPath;
      myCommand = settings.myCommand;
      // This shares the existing unmodifiable list, which is harmless because setScriptNames
      // replaces the list instead of changing it.
      myScriptNames = settings.myScriptNames;
      myArguments = settings.myArguments;
      myInterpreterRef = settings.myInterpreterRef;
      myNodeOptions = settings.myNodeOptions;
      myEnvData = settings.myEnvData;
      myPackageManagerPackageRef = settings.myPackageManagerPackageRef;
    }

    @NotNull
    public Builder setPackageJsonPath(@NotNull String packageJsonPath) {
      myPackageJsonPath = packageJsonPath;
      return this;
    }

    @NotNull
    public Builder setCommand(@NotNull NpmCommand command) {
      myCommand = command;
      return this;
    }

    @NotNull
    public Builder setScriptNames(@NotNull List<String> scriptNames) {
      // The list is kept by reference until build, so any change made to it before build is
      // carried into the result.
      myScriptNames = scriptNames;
      return this;
    }

    @NotNull
    public Builder setArguments(@NotNull String arguments) {
      myArguments = arguments;
      return this;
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
    public Builder setEnvData(@NotNull EnvironmentVariablesData envData) {
      myEnvData = envData;
      return this;
    }

    @NotNull
    public Builder setPackageManagerPackageRef(@NotNull NodePackageRef packageManagerPackageRef) {
      myPackageManagerPackageRef = packageManagerPackageRef;
      return this;
    }

    @NotNull
    public NpmRunSettings build() {
      // Each call makes a new, independent instance, so one builder can produce several settings
      // objects.
      return new NpmRunSettings(this);
    }
  }
}
