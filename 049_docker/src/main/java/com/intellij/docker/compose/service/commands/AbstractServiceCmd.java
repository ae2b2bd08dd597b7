/*
 * Holds the settings for running one compose service as a fluent, mutable builder. Each with*
 * method stores its argument and returns getThis(), so a subclass that binds T to itself keeps its
 * own type through chained calls. Values are kept by reference, except the envs map, which is
 * copied into an ImmutableMap. Nothing is checked here, and any value never set reads back as
 * null. The executor in this document reads these values through the getters and does the
 * validation itself.
 */
package com.intellij.docker.compose.service.commands;

import com.google.common.collect.ImmutableMap;
import com.intellij.docker.agent.settings.DockerVolumeBinding;
import com.intellij.docker.agent.settings.DockerVolumesFrom;
import com.intellij.docker.compose.configuration.beans.common.DockerComposePort;
import com.intellij.docker.compose.configuration.beans.common.RestartPolicy;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unchecked")
public abstract class AbstractServiceCmd<T extends AbstractServiceCmd> {
  /**
   * ComposeServiceRunCmdExec rejects a null or empty value here before doing any work.
   */
  private String myServiceName;

  private DockerVolumesFrom[] myVolumesFrom;
  private String[] myEntrypoint;
  private String[] myCommand;
  private String myWorkingDir;
  private Map<String, String> myEnvironment;
  private List<String> myConfigurationPaths;
  private DockerVolumeBinding[] myVolumesBinding;
  private List<DockerComposePort> myPorts;
  private String myUser;

  private RestartPolicy myRestartPolicy;

  /**
   * Kept apart from myEnvironment because the executor uses them differently: environment goes
   * into the generated service definition, while envs are handed to the compose client's run call.
   */
  private ImmutableMap<String, String> myEnvs;

  @Nullable
  public String getServiceName() {
    return myServiceName;
  }

  @NotNull
  public T withServiceName(@Nullable String serviceName) {
    myServiceName = serviceName;
    return getThis();
  }

  @Nullable
  public DockerVolumesFrom[] getVolumesFrom() {
    return myVolumesFrom;
  }

  @NotNull
  public T withVolumesFrom(@Nullable DockerVolumesFrom[] volumesFrom) {
    myVolumesFrom = volumesFrom;
    return getThis();
  }

  public String[] getEntrypoint() {
    return myEntrypoint;
  }

  /**
   * A null entrypoint makes the executor write an empty entrypoint line. A non-null array, even an
   * empty one, is passed on as given.
   */
  public T withEntrypoint(String... entrypoint) {
    myEntrypoint = entrypoint;
    return getThis();
  }

  @Nullable
  public String[] getCommand() {
    return myCommand;
  }

  @NotNull
  public T withCommand(@Nullable String... command) {
    myCommand = command;
    return getThis();
  }

  @Nullable
  public String getWorkingDir() {
    return myWorkingDir;
  }

  @NotNull
  public T withWorkingDir(@Nullable String workingDir) {
    myWorkingDir = workingDir;
    return getThis();
  }

  @Nullable
  public Map<String, String> getEnvironment() {
    return myEnvironment;
  }

  @NotNull
  public T withEnvironment(@Nullable Map<String, String> environment) {
    myEnvironment = environment;
    return getThis();
  }

  @Nullable
  public List<String> getConfigurationPaths() {
    return myConfigurationPaths;
  }

  /**
   * The executor requires this list to be non-empty, and the first file it resolves from the list
   * becomes the main configuration.
   */
  @NotNull
  public T withConfigurationPath(@Nullable List<String> configurationPath) {
    myConfigurationPaths = configurationPath;
    return getThis();
  }

  @Nullable
  public ImmutableMap<String, String> getEnvs() {
    return myEnvs;
  }

  @NotNull
  public T withEnvs(@Nullable Map<String, String> envs) {
    // The copy means later changes to the caller's map have no effect here, and null stays null.
    // Guava's copyOf throws if any key or value is null.
    myEnvs = envs != null ? ImmutableMap.copyOf(envs) : null;
    return getThis();
  }

  public DockerVolumeBinding[] getVolumesBinding() {
    return myVolumesBinding;
  }

  /**
   * The executor maps these bindings to engine paths and also collects named volumes from them.
   */
  @NotNull
  public T withVolumes(@Nullable DockerVolumeBinding[] volumesBinding) {
    myVolumesBinding = volumesBinding;
    return getThis();
  }

  @Nullable
  public String getUser() {
    return myUser;
  }

  @NotNull
  public T withUser(@Nullable String user) {
    myUser = user;
    return getThis();
  }

  @Nullable
  public RestartPolicy getRestartPolicy() {
    return myRestartPolicy;
  }

  @NotNull
  public T withRestartPolicy(@Nullable RestartPolicy restartPolicy) {
    myRestartPolicy = restartPolicy;
    return getThis();
  }

  @Nullable
  public List<DockerComposePort> getPorts() {
    return myPorts;
  }

  @NotNull
  public T withPorts(@Nullable List<DockerComposePort> ports) {
    myPorts = ports;
    return getThis();
  }

  /**
   * Every with* setter returns this value, so a subclass must return its own instance here for
   * chaining to work.
   */
  @NotNull
  protected abstract T getThis();
}
