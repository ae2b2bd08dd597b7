// Stand-in for the host: a command line to start a process.
package com.intellij.execution.configurations;

import com.intellij.execution.ExecutionException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GeneralCommandLine implements com.intellij.openapi.util.UserDataHolder {
  private String myExePath;
  private final ParametersList myParametersList = new ParametersList();
  private final java.util.Map<String, String> myEnvironment = new java.util.HashMap<>();
  private File myWorkDirectory;

  public GeneralCommandLine() {
  }

  /** The first entry is the executable, the rest its parameters. */
  public GeneralCommandLine(@NotNull List<String> command) {
    if (!command.isEmpty()) {
      myExePath = command.get(0);
      myParametersList.addAll(command.subList(1, command.size()));
    }
  }

  /** The first is the executable, the rest its parameters. */
  public GeneralCommandLine(@NotNull String... command) {
    this(java.util.Arrays.asList(command));
  }

  public void setExePath(@NotNull String exePath) {
    myExePath = exePath;
  }

  public void addParameter(@NotNull String parameter) {
    myParametersList.add(parameter);
  }

  public void addParameters(@NotNull String @NotNull ... parameters) {
    addParameters(List.of(parameters));
  }

  public void addParameters(@NotNull List<String> parameters) {
    myParametersList.addAll(parameters);
  }

  public void setWorkDirectory(@Nullable String path) {
    myWorkDirectory = path == null ? null : new File(path);
  }

  public void setWorkDirectory(@Nullable File dir) {
    myWorkDirectory = dir;
  }

  /**
   * Parameters are joined with single spaces and never quoted, unlike the host, which quotes ones
   * that contain spaces; an unset executable prints as null.
   */
  public @NotNull String getCommandLineString() {
    List<String> all = new ArrayList<>();
    all.add(myExePath);
    all.addAll(myParametersList.getList());
    return String.join(" ", all);
  }

  /**
   * Unlike the host, this stub does not check that an executable is set or that the working
   * directory exists before starting; the host reports either as an ExecutionException.
   */
  public @NotNull Process createProcess() throws ExecutionException {
    List<String> command = new ArrayList<>();
    command.add(myExePath);
    command.addAll(myParametersList.getList());
    try {
      ProcessBuilder builder = new ProcessBuilder(command).directory(myWorkDirectory);
      // Here CONSOLE and SYSTEM both inherit this process's environment, while the host takes the
      // CONSOLE environment from the user's shell.
      if (myParentEnvironmentType == ParentEnvironmentType.NONE) builder.environment().clear();
      builder.redirectErrorStream(myRedirectErrorStream);
      builder.environment().putAll(myEnvironment);
      return builder.start();
    }
    catch (IOException e) {
      throw new ExecutionException(e);
    }
  }

  public @NotNull ParametersList getParametersList() {
    return myParametersList;
  }

  public @NotNull java.util.Map<String, String> getEnvironment() {
    return myEnvironment;
  }

  /** Which environment of the IDE a process inherits. */
  public enum ParentEnvironmentType { NONE, SYSTEM, CONSOLE }

  private ParentEnvironmentType myParentEnvironmentType = ParentEnvironmentType.CONSOLE;

  public @NotNull GeneralCommandLine withParentEnvironmentType(@NotNull ParentEnvironmentType type) {
    myParentEnvironmentType = type;
    return this;
  }

  /** Adds the variables to the process's environment; null adds none. */
  public @NotNull GeneralCommandLine withEnvironment(@Nullable java.util.Map<String, String> environment) {
    if (environment != null) myEnvironment.putAll(environment);
    return this;
  }

  public @NotNull ParentEnvironmentType getParentEnvironmentType() {
    return myParentEnvironmentType;
  }

  public @Nullable File getWorkDirectory() {
    return myWorkDirectory;
  }

  public String getExePath() {
    return myExePath;
  }

  /** The given executable followed by the parameters. */
  public @NotNull List<String> getCommandLineList(@Nullable String exePath) {
    // A null exePath leaves the executable out here, while the host falls back to this command
    // line's own executable path.
    List<String> all = new ArrayList<>();
    if (exePath != null) all.add(exePath);
    all.addAll(myParametersList.getList());
    return all;
  }

  private final java.util.Map<com.intellij.openapi.util.Key<?>, Object> myUserData = new java.util.HashMap<>();

  @SuppressWarnings("unchecked")
  public <T> @Nullable T getUserData(@NotNull com.intellij.openapi.util.Key<T> key) {
    return (T)myUserData.get(key);
  }

  public <T> void putUserData(@NotNull com.intellij.openapi.util.Key<T> key, @Nullable T value) {
    myUserData.put(key, value);
  }

  private java.nio.charset.Charset myCharset = java.nio.charset.Charset.defaultCharset();

  public void setCharset(@NotNull java.nio.charset.Charset charset) {
    myCharset = charset;
  }

  public @NotNull java.nio.charset.Charset getCharset() {
    return myCharset;
  }

  public @NotNull GeneralCommandLine withWorkDirectory(@Nullable String path) {
    setWorkDirectory(path);
    return this;
  }

  public @NotNull GeneralCommandLine withCharset(@NotNull java.nio.charset.Charset charset) {
    setCharset(charset);
    return this;
  }

  public @NotNull GeneralCommandLine withWorkDirectory(@Nullable java.io.File dir) {
    return withWorkDirectory(dir != null ? dir.getPath() : null);
  }

  public @NotNull GeneralCommandLine withWorkingDirectory(@Nullable java.nio.file.Path path) {
    return withWorkDirectory(path != null ? path.toString() : null);
  }

  /** Sets one environment variable of the process. */
  public @NotNull GeneralCommandLine withEnvironment(@NotNull String key, @NotNull String value) {
    myEnvironment.put(key, value);
    return this;
  }

  /** The environment the process will get: the inherited one (unless NONE) with this command line's own variables over it. */
  public @NotNull java.util.Map<String, String> getEffectiveEnvironment() {
    java.util.Map<String, String> result = new java.util.HashMap<>();
    if (myParentEnvironmentType != ParentEnvironmentType.NONE) result.putAll(System.getenv());
    result.putAll(myEnvironment);
    return result;
  }

  private boolean myRedirectErrorStream;

  /** Whether the process's standard error is merged into its standard output. */
  public void setRedirectErrorStream(boolean redirectErrorStream) {
    myRedirectErrorStream = redirectErrorStream;
  }
}
