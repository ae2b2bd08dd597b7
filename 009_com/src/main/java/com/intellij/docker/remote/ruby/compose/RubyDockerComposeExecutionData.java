/*
 * Collects the settings for running a command in a Docker Compose service for a Ruby SDK, such as
 * the command, working directory, volumes, ports, environment, debugger ports, PTY and debug
 * flags, and extra docker options. Only the connection data is fixed, by the constructor; every
 * other field is set through a chain of with* calls, each returning this, in any order. Fields
 * never set stay null, except the docker command options, which start as an empty list. Getters
 * hand back the stored references themselves, so callers share the same arrays, lists and maps.
 */
package com.intellij.docker.remote.ruby.compose;

import com.intellij.docker.agent.compose.beans.DockerComposePort;
import com.intellij.docker.agent.settings.DockerVolumeBinding;
import com.intellij.docker.compose.service.commands.SharedVolume;
import com.intellij.docker.remote.ruby.run.RubyDockerComposeCommandType;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.ruby.run.PortForwarding;

public class RubyDockerComposeExecutionData {
  private Project myProject;
  private String[] myCommand;
  private String myWorkingDir;
  private DockerVolumeBinding[] myVolumeBindings;
  private List<DockerComposePort> myPorts;
  private SharedVolume mySharedVolume;
  /**
   * Final and required: the one value every instance has from construction on.
   */
  private final RubyDockerComposeProcessConnectionData myConnectionData;
  private Map<String, String> myEnvironment;
  /**
   * Boxed Boolean, so it holds three states, where null means the caller never set it.
   */
  private Boolean myNoPty;
  private Boolean myIsDebugMode;
  private List<PortForwarding> myDebuggerPorts;
  private RubyDockerComposeCommandType myCommandType;
  /**
   * Starts empty rather than null, so callers that skip withDockerCommandOptions can still iterate
   * the result of getDockerCommandOptions.
   */
  @NotNull
  private List<String> myDockerCommandOptions = new ArrayList<>();

  public RubyDockerComposeExecutionData(@NotNull RubyDockerComposeProcessConnectionData connectionData) {
    myConnectionData = connectionData;
  }

  public RubyDockerComposeExecutionData withProject(@Nullable Project project) {
    this.myProject = project;
    return this;
  }

  public RubyDockerComposeExecutionData withCommand(final String @NotNull [] command) {
    // Keeps the caller's array itself, so later changes to it show up in getCommand.
    this.myCommand = command;
    return this;
  }

  public RubyDockerComposeExecutionData withWorkingDir(@Nullable String workingDir) {
    this.myWorkingDir = workingDir;
    return this;
  }

  public RubyDockerComposeExecutionData withVolumeBindings(DockerVolumeBinding @NotNull [] volumeBindings) {
    this.myVolumeBindings = volumeBindings;
    return this;
  }

  public RubyDockerComposeExecutionData withPorts(@NotNull List<DockerComposePort> ports) {
    this.myPorts = ports;
    return this;
  }

  public RubyDockerComposeExecutionData withSharedVolume(@NotNull SharedVolume sharedVolume) {
    this.mySharedVolume = sharedVolume;
    return this;
  }

  public RubyDockerComposeExecutionData withEnvironment(@NotNull Map<String, String> environment) {
    this.myEnvironment = environment;
    return this;
  }

  public RubyDockerComposeExecutionData withDebuggerPorts(@Nullable List<PortForwarding> debuggerPorts) {
    this.myDebuggerPorts = debuggerPorts;
    return this;
  }

  public RubyDockerComposeExecutionData withDebugMode(Boolean isDebugMode) {
    this.myIsDebugMode = isDebugMode;
    return this;
  }

  public RubyDockerComposeExecutionData withNoPty(Boolean noPty) {
    this.myNoPty = noPty;
    return this;
  }

  public RubyDockerComposeExecutionData withCommandType(@NotNull RubyDockerComposeCommandType commandType) {
    this.myCommandType = commandType;
    return this;
  }

  public @NotNull RubyDockerComposeExecutionData withDockerCommandOptions(@NotNull List<String> dockerCommandOptions) {
    // Replaces the default list rather than adding to it, so calling this twice keeps only the
    // second list.
    this.myDockerCommandOptions = dockerCommandOptions;
    return this;
  }

  public Project getProject() {
    return myProject;
  }

  public String[] getCommand() {
    return myCommand;
  }

  public String getWorkingDir() {
    return myWorkingDir;
  }

  public DockerVolumeBinding[] getVolumeBindings() {
    return myVolumeBindings;
  }

  public List<DockerComposePort> getPorts() {
    return myPorts;
  }

  public SharedVolume getSharedVolume() {
    return mySharedVolume;
  }

  public @NotNull RubyDockerComposeProcessConnectionData getConnectionData() {
    return myConnectionData;
  }

  public Map<String, String> getEnvironment() {
    return myEnvironment;
  }

  public List<PortForwarding> getDebuggerPorts() {
    return myDebuggerPorts;
  }

  /**
   * May return null when withDebugMode was never called; unboxing it straight into a boolean would
   * then throw a NullPointerException.
   */
  public Boolean isDebugMode() {
    return myIsDebugMode;
  }

  /**
   * Same three states as isDebugMode: null unless withNoPty was called.
   */
  public Boolean isNoPty() {
    return myNoPty;
  }

  public RubyDockerComposeCommandType getCommandType() {
    return myCommandType;
  }

  public @NotNull List<String> getDockerCommandOptions() {
    return myDockerCommandOptions;
  }
}
